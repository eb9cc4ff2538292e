/*
 * Shows one intro page. It inflates the layout whose resource id comes from the "layoutId"
 * argument. For the five known screen layouts, it loads the matching screen drawable into that
 * layout's img view with Picasso.
 */
package com.lorreto.vblocker.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.lorreto.vblocker.R;

public class IntroScreenFragment extends Fragment {
    /**
     * The fragment must be created through this method, because onCreateView reads the layout id
     * from the arguments set here.
     */
    public static IntroScreenFragment newInstance(int layoutID) {
        IntroScreenFragment f = new IntroScreenFragment();
        Bundle args = new Bundle();
        args.putInt("layoutId", layoutID);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
        // A missing argument gives -1, which is not a valid layout id for inflation.
        ViewGroup view = (ViewGroup) inflater.inflate(getArguments().getInt("layoutId", -1), container, false);
        loadScreenImage(view, getArguments().getInt("layoutId", -1));
        return view;
    }

    private void loadScreenImage(View view, int layout_id) {
        // An unknown layout id matches no case, so the page is shown without loading any image;
        // each listed layout must contain a view with id img.
        switch (layout_id) {
            case R.layout.fragment_screen1:
                ImageView img1 = (ImageView) view.findViewById(R.id.img);
                Picasso.with(getActivity()).load(R.drawable.screen1).into(img1);
                break;
            case R.layout.fragment_screen2:
                ImageView img2 = (ImageView) view.findViewById(R.id.img);
                Picasso.with(getActivity()).load(R.drawable.screen2).into(img2);
                break;
            case R.layout.fragment_screen3:
                ImageView img3 = (ImageView) view.findViewById(R.id.img);
                Picasso.with(getActivity()).load(R.drawable.screen3).into(img3);
                break;

            case R.layout.fragment_screen4:
                ImageView img4 = (ImageView) view.findViewById(R.id.img);
                Picasso.with(getActivity()).load(R.drawable.screen4).into(img4);
                break;
            case R.layout.fragment_screen5:
                ImageView img5 = (ImageView) view.findViewById(R.id.img);
                Picasso.with(getActivity()).load(R.drawable.screen5).into(img5);
                break;

            default:
                break;
        }
    }
}
