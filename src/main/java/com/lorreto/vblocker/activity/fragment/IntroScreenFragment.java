package com.lorreto.vblocker.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.b.a.r;
import com.lorreto.vblocker.R;

/**
 * One intro page whose layout is chosen by the caller.
 */
public class IntroScreenFragment extends Fragment {
    /**
     * The layout resource id is stored under "layoutId" and read back with -1 as the default.
     */
    public static IntroScreenFragment newInstance(int layoutID) {
        IntroScreenFragment f = new IntroScreenFragment();
        Bundle args = new Bundle();
        args.putInt("layoutId", layoutID);
        f.g(args);
        return f;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(i().getInt("layoutId", -1), container, false);
        loadScreenImage(view, i().getInt("layoutId", -1));
        return view;
    }

    /**
     * Fills the ImageView with id img using the matching screen drawable, from screen1 to screen5.
     * Each listed layout must contain that view. Other layout ids leave the view as inflated.
     */
    private void loadScreenImage(View view, int layout_id) {
        switch (layout_id) {
            case R.layout.fragment_screen1:
                ImageView img1 = (ImageView) view.findViewById(R.id.img);
                r.a(m()).a(R.drawable.screen1).a(img1);
                break;
            case R.layout.fragment_screen2:
                ImageView img2 = (ImageView) view.findViewById(R.id.img);
                r.a(m()).a(R.drawable.screen2).a(img2);
                break;
            case R.layout.fragment_screen3:
                ImageView img3 = (ImageView) view.findViewById(R.id.img);
                r.a(m()).a(R.drawable.screen3).a(img3);
                break;

            case R.layout.fragment_screen4:
                ImageView img4 = (ImageView) view.findViewById(R.id.img);
                r.a(m()).a(R.drawable.screen4).a(img4);
                break;
            case R.layout.fragment_screen5:
                ImageView img5 = (ImageView) view.findViewById(R.id.img);
                r.a(m()).a(R.drawable.screen5).a(img5);
                break;

            default:
                break;
        }
    }
}
