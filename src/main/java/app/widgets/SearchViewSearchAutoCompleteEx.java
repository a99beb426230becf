package app.widgets;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import app.App;

import bratania.android.go.Go;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Extended {@link SearchView.SearchAutoComplete}.
 * <ul>
 * <p>
 * This class takes advantage of a feature in
 * {@link android.view.inputmethod.InputConnection InputConnection} that when
 * {@code ime service} connected, some methods of
 * {@link android.view.inputmethod.InputConnection} are callect. By using proxy,
 * we will know when {@code ime service} actived/deactived.
 * </ul>
 */
public class SearchViewSearchAutoCompleteEx extends SearchView.SearchAutoComplete
{

    /**
     * An event listener to handle when input method service connects/disconnects
     * the widget.
     */
    public interface EventListener
    {
        /**
         * This method is called when ime service connects to the widget.
         */
        void onInputMethodServiceConnect();

        /**
         * This method is called when ime service disconnects to the widget.
         */
        void onInputMethodServiceDisconnect();
    }// EventListener

    public SearchViewSearchAutoCompleteEx(Context context)
    {
        super(context);
    }// SearchViewSearchAutoCompleteEx()

    public SearchViewSearchAutoCompleteEx(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }// SearchViewSearchAutoCompleteEx()

    public SearchViewSearchAutoCompleteEx(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }// SearchViewSearchAutoCompleteEx()

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        // The listener is told of a connection here as well as from proxied calls, because the
        // input method asks for a connection when it attaches.
        if (getEventListener() != null)
            getEventListener().onInputMethodServiceConnect();

        final InputConnection originalInputConnection = super.onCreateInputConnection(outAttrs);
        // The proxy forwards every InputConnection call to the real connection and watches method
        // names to infer connect and disconnect.
        return (InputConnection) Proxy.newProxyInstance(InputConnection.class.getClassLoader(),
                new Class[] { InputConnection.class }, new InputConnectionProxy(originalInputConnection));
    }// onCreateInputConnection()

    // /////////////////////
    // JUST SOME GETTERS //
    // ///////////////////
    public void setEventListener(@Nullable EventListener eventListener)
    {
        this.eventListener = eventListener;
    }// setEventListener()

    /**
     * Gets event listener that you {@link #setEventListener(EventListener) set
     * to this widget}.
     *
     * @return the event listener or {@code null}.
     */
    @Nullable
    public EventListener getEventListener()
    {
        return eventListener;
    }// getEventListener()

    private class InputConnectionProxy implements InvocationHandler
    {
        private final InputConnection inputConnection;

        public InputConnectionProxy(@NonNull InputConnection inputConnection)
        {
            this.inputConnection = inputConnection;
        }// InputConnectionProxy()

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            final EventListener eventListener;
            // Without a listener, calls are only forwarded and no names are matched.
            if ((eventListener = getEventListener()) != null)
            {
                final String methodName = method.getName();
                boolean foundMethod = false;
                // SET: CONNECTED
                for (final String m : CONNECTING_METHODS)
                {
                    if (m.equals(methodName))
                    {
                        eventListener.onInputMethodServiceConnect();
                        foundMethod = true;
                        break;
                    }
                }// for
                // SET: DISCONNECTED
                if (!foundMethod)
                {
                    for (final String m : DISCONNECTING_METHODS)
                        if (m.equals(methodName))
                        {
                            eventListener.onInputMethodServiceDisconnect();
                            break;
                        }
                }
            }
            // Runs whether or not a listener exists, so the input connection behaves the same with
            // the proxy in place.
            return method.invoke(inputConnection, args);
        }// invoke()
    }// InputConnectionProxy

    // ////////////
    // CONSTANT //
    // ////////////
    private static final String[] CONNECTING_METHODS    = { "getSelectedText", "getTextAfterCursor", "getTextBeforeCursor",
            "beginBatchEdit", "endBatchEdit", "deleteSurroundingText", "requestCursorUpdates"                           };
    /**
     * Method names are compared as plain strings; a name missing from both lists fires no event.
     */
    private static final String[] DISCONNECTING_METHODS = { "finishComposingText"                                       };

    // ////////////
    // ATTRIBUTE //
    // ////////////
    private final Go              go                    = App.newGo("SearchViewSearchAutoCompleteEx");
    private EventListener         eventListener;

    // ///////////
    // CONSTANT //
    // ///////////
    private static final String   CLASSNAME             = SearchViewSearchAutoCompleteEx.class.getName();

}
