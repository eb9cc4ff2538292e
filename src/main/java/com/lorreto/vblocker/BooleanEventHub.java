/*
 * Lazily created single shared instance that relays a boolean to one registered listener. postFlag
 * records the value and calls the listener synchronously on the caller's thread. While no listener
 * is set, a posted value is neither recorded nor delivered.
 */
package com.lorreto.vblocker;

public class BooleanEventHub {

    private static BooleanEventHub instance;
    private BooleanListener listener;
    private boolean flag;

    private BooleanEventHub() {

    }

    public static BooleanEventHub getInstance() {
        if (instance == null) {
            instance = new BooleanEventHub();
        }
        return instance;
    }

    public void setListener(BooleanListener listener) {
        this.listener = listener;
    }


    public void postFlag(boolean flag) {
        if (null != listener) {
            this.flag = flag ;
            notifyListener(flag);
        }
    }

    private void notifyListener(boolean flag) {
        listener.onChanged(flag);
    }

    public interface BooleanListener{
        void onChanged(boolean flag);
    }

}
