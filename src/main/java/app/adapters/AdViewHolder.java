package app.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import pellarex.android.ads.AdView;

/**
 * Holder of an ad row; its item view (layout {@code ad_view_container}) is the container of the ad
 * view.
 */
public class AdViewHolder extends RecyclerView.ViewHolder {

    public AdViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Shows the ad's view in this row, or removes it and collapses the row. Call it before the ad's
     * {@code fillAdContent()}.
     *
     * @param ad   the ad.
     * @param show {@code true} to show, {@code false} to hide.
     */
    public void showBannerAd(AdView ad, boolean show) {
        final ViewGroup container = (ViewGroup) itemView;
        final View adView = ad.getView();

        if (show) {
            // A view already in this row is left in place, so the ad isn't detached and
            // re-attached on every rebind.
            if (adView.getParent() != container) {
                // A view has only one parent, so it leaves its old row (or popup) first.
                final ViewParent oldParent = adView.getParent();
                // addView() throws IllegalStateException for a view that still has a parent.
                if (oldParent instanceof ViewGroup)
                    ((ViewGroup) oldParent).removeView(adView);
                // Clears another ad's view left from this holder's earlier binding.
                container.removeAllViews();
                container.addView(adView);
            }
            container.setVisibility(View.VISIBLE);
        } else {
            // Removes the view only from this row; if another row holds it, that row keeps it.
            if (adView.getParent() == container)
                container.removeView(adView);
            // GONE, not INVISIBLE, so the hidden row takes no space.
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Removes any ad view from this row.
     */
    public void removeAllViews() {
        ((ViewGroup) itemView).removeAllViews();
    }
}
