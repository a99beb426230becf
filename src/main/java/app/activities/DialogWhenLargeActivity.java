package app.activities;

/**
 * Activity shown as a normal activity in small screens and as a dialog like in large screens.
 *
 */
public final class DialogWhenLargeActivity extends BaseAdsActivity {

}
