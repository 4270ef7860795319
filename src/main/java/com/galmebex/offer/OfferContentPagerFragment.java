/*
 * Shows one carousel image, loaded by Picasso from its URL, and opens UPaper_ImagePage with the
 * whole image list when tapped. newInstance stores the URL, this image's index and the full list
 * as arguments. onActivityCreated reads them and wires the click in init, then starts the load in
 * initHandler. The viewer receives the index and the list as a JSON string, so it can open on this
 * image and swipe to the others.
 */
package com.galmebex.offer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.galmebex.metropolis.traffic.taipei.R;
import com.galmebex.offer.data_model.ValidOffer;
import com.galmebex.upaper.UPaper_ImagePage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferContentPagerFragment extends Fragment {
    /*--------------------State--------------------*/
    private static final String TAG = "OfferContentPager";
    private View view;

    //畫面
    private String resImageId;

    //xml
    private ImageView img;

    /*--------------------大圖--------------------*/
    private int position;
    private ArrayList<ValidOffer.ImageURLList> img_list;

    /*--------------------onCreate--------------------*/
    public OfferContentPagerFragment() {
        // Required empty public constructor
    }

    /**
     * The keys written here are read back in init.
     */
    public static OfferContentPagerFragment newInstance(String imageUrl, int position, ArrayList<ValidOffer.ImageURLList> img_list) {
        OfferContentPagerFragment offerContentPager = new OfferContentPagerFragment();
        Bundle args = new Bundle(2);
        args.putString("IMAGE", imageUrl);
        args.putInt("position", position);
        args.putSerializable("img_list", img_list);
        offerContentPager.setArguments(args);
        return offerContentPager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_offer_content_pager, container, false);
        return view;
    }
    /*--------------------onCreate--------------------*/

    /*--------------------onActivityCreated--------------------*/
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
        initHandler();
    }

    //Init main xml
    private void init() {
        // The arguments are read before any click can happen, so the listener below can use these
        // fields.
        resImageId = getArguments().getString("IMAGE");
        position = getArguments().getInt("position");
        img_list = (ArrayList<ValidOffer.ImageURLList>) getArguments().getSerializable("img_list");

        img = (ImageView) view.findViewById(R.id.fragment_offer_content_pager_Img);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isAdded guards against a click that arrives after the fragment is detached, when
                // getActivity would return null.
                if (isAdded()) {
                    try {
                            /*-----Start Intent Page-----*/
                        Intent photo_intent = new Intent();
                        photo_intent.setClass(OfferContentPagerFragment.this.getActivity(), UPaper_ImagePage.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("position", position);
                        // The list travels as a JSON string, not as serialized objects.
                        bundle.putString("photo_list", setPhotoList(img_list).toString());
                        photo_intent.putExtras(bundle);
                        getActivity().startActivity(photo_intent);
                        // Replaces the default transition: the viewer enters with translate_t2
                        // while this screen uses nomove.
                        getActivity().overridePendingTransition(R.anim.translate_t2, R.anim.nomove);
                            /*-----Start Intent Page-----*/
                    } catch (Exception ex) {
                        // Any failure, including a JSONException from setPhotoList, is printed,
                        // and the tap then does nothing.
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    //Load image into the ImageView
    private void initHandler() {
        // Picasso loads the image asynchronously and sets it on img when it arrives.
        Picasso.with(view.getContext()).load(resImageId).into(img);

    }

    /**
     * 放大圖時，將活動圖片資訊從arrayList轉成JSONArray，且讓左右滑動可切換到其他張圖片位置
     *
     * @param img_list = 圖片位置
     * @return result = JSONArray
     * @throws JSONException
     */
    private JSONArray setPhotoList(ArrayList<ValidOffer.ImageURLList> img_list) throws JSONException {
        // Each entry becomes an object with a single fileName key holding its URL, in list order,
        // so index i matches the position passed along. Two images give [{fileName: url0},
        // {fileName: url1}].
        JSONArray result = new JSONArray();
        for (int i = 0; i < img_list.size(); i++) {
            JSONObject img_object = new JSONObject();
            img_object.put("fileName", img_list.get(i).getImageURLList());
            result.put(img_object);
        }
        return result;
    }
}
