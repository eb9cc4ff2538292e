/*
 * Lazily created single shared instance that passes a string to one registered listener. postText
 * stores the text as lastText and calls the listener synchronously. While no listener is set,
 * posted text is dropped without being stored.
 */
package com.lorreto.vblocker;

public class TextEventHub {

    private static TextEventHub instance;
    private TextListener listener;
    private String lastText;

    private TextEventHub() {

    }

    public static TextEventHub getInstance() {
        if (instance == null) {
            instance = new TextEventHub();
        }
        return instance;
    }

    public void setListener(TextListener listener) {
        this.listener = listener;
    }


    public void postText(String text) {
        if (null != listener) {
            lastText = text;
            notifyListener(text);
        }
    }

    private void notifyListener(String text) {
        listener.onText(text);
    }

    public interface TextListener {
        void onText(String text);
    }

}
