/*
 * Lets the user choose one of three edge-panel options (bus, ubike or carpark) and keeps the
 * choice in the private preferences file "edge_setting" under the key "edge_select". onCreate
 * loads the stored value, then initView paints the check icons and wires one click listener per
 * option row. Each listener commits its option, reads it back and repaints all three icons, so
 * exactly one shows as checked. The close button and the back key both leave with the same
 * transition animation.
 */
package com.galmebex.cocktail;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galmebex.metropolis.traffic.taipei.R;

public class Cocktail_Setting extends Activity {
    RelativeLayout edge_bus_layout,edge_ubike_layout,edge_carpark_layout;
    ImageView edge_bus_check,edge_ubike_check,edge_carpark_check,closebtn;
    /**
     * This is the preference key, not the file name; the file is separately called "edge_setting".
     */
    String edge_setting = "edge_select";
    /**
     * Holds the current choice. It starts as "carpark" and is replaced from preferences in
     * onCreate and after each click.
     */
    String edge_select = "carpark";
    SharedPreferences settings;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().hide();
        setContentView(R.layout.cocktail_setting_layout);
        // Must be set before initView, because every click listener writes through this reference.
        settings = getSharedPreferences("edge_setting", Activity.MODE_PRIVATE);
        // With nothing stored yet, the default "carpark" is used, so a first launch shows the
        // carpark row checked.
        edge_select =  settings.getString(edge_setting, "carpark");
        initView();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Applies the nomove and translate_b1 animation pair to the transition caused by
        // finishing.
        overridePendingTransition(R.anim.nomove, R.anim.translate_b1);
    }

    /**
     * Relies on setContentView having run, because every view is looked up by id in that layout. A
     * missing id leaves a null view that fails at its first method call.
     */
    void initView(){
        closebtn = (ImageView) findViewById(R.id.closebtn);
        closebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.nomove, R.anim.translate_b1);
            }
        });
        edge_bus_check = (ImageView) findViewById(R.id.edge_bus_check);
        edge_ubike_check = (ImageView) findViewById(R.id.edge_ubike_check);
        edge_carpark_check = (ImageView) findViewById(R.id.edge_carpark_check);
        // Exactly one icon gets icon_check and the other two get icon_uncheck.
        if(edge_select.equals("bus")){
            edge_bus_check.setImageResource(R.drawable.icon_check);
            edge_ubike_check.setImageResource(R.drawable.icon_uncheck);
            edge_carpark_check.setImageResource(R.drawable.icon_uncheck);
        }
        else if(edge_select.equals("ubike")){
            edge_bus_check.setImageResource(R.drawable.icon_uncheck);
            edge_ubike_check.setImageResource(R.drawable.icon_check);
            edge_carpark_check.setImageResource(R.drawable.icon_uncheck);
        }
        else{
            edge_bus_check.setImageResource(R.drawable.icon_uncheck);
            edge_ubike_check.setImageResource(R.drawable.icon_uncheck);
            edge_carpark_check.setImageResource(R.drawable.icon_check);
        }
        edge_bus_layout = (RelativeLayout) findViewById(R.id.edge_bus_layout);
        edge_bus_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // commit writes synchronously, so the read on the next line already returns "bus".
                settings.edit().putString(edge_setting, "bus").commit();
                // Re-reading the stored value keeps edge_select and the icons in step with what
                // was actually saved.
                edge_select =  settings.getString(edge_setting, "carpark");
                if(edge_select.equals("bus")){
                    edge_bus_check.setImageResource(R.drawable.icon_check);
                    edge_ubike_check.setImageResource(R.drawable.icon_uncheck);
                    edge_carpark_check.setImageResource(R.drawable.icon_uncheck);
                }
                else if(edge_select.equals("ubike")){
                    edge_bus_check.setImageResource(R.drawable.icon_uncheck);
                    edge_ubike_check.setImageResource(R.drawable.icon_check);
                    edge_carpark_check.setImageResource(R.drawable.icon_uncheck);
                }
                else{
                    edge_bus_check.setImageResource(R.drawable.icon_uncheck);
                    edge_ubike_check.setImageResource(R.drawable.icon_uncheck);
                    edge_carpark_check.setImageResource(R.drawable.icon_check);
                }
            }
        });
        edge_ubike_layout = (RelativeLayout) findViewById(R.id.edge_ubike_layout);
        edge_ubike_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Follows the same write, read and repaint sequence as the bus row, here storing
                // "ubike", which lands in the second branch.
                settings.edit().putString(edge_setting, "ubike").commit();
                edge_select =  settings.getString(edge_setting, "carpark");
                if(edge_select.equals("bus")){
                    edge_bus_check.setImageResource(R.drawable.icon_check);
                    edge_ubike_check.setImageResource(R.drawable.icon_uncheck);
                    edge_carpark_check.setImageResource(R.drawable.icon_uncheck);
                }
                else if(edge_select.equals("ubike")){
                    edge_bus_check.setImageResource(R.drawable.icon_uncheck);
                    edge_ubike_check.setImageResource(R.drawable.icon_check);
                    edge_carpark_check.setImageResource(R.drawable.icon_uncheck);
                }
                else{
                    edge_bus_check.setImageResource(R.drawable.icon_uncheck);
                    edge_ubike_check.setImageResource(R.drawable.icon_uncheck);
                    edge_carpark_check.setImageResource(R.drawable.icon_check);
                }
            }
        });
        edge_carpark_layout = (RelativeLayout) findViewById(R.id.edge_carpark_layout);
        edge_carpark_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Storing "carpark" falls through to the final else branch, the same one used for
                // the default and for unknown values.
                settings.edit().putString(edge_setting, "carpark").commit();
                edge_select =  settings.getString(edge_setting, "carpark");
                if(edge_select.equals("bus")){
                    edge_bus_check.setImageResource(R.drawable.icon_check);
                    edge_ubike_check.setImageResource(R.drawable.icon_uncheck);
                    edge_carpark_check.setImageResource(R.drawable.icon_uncheck);
                }
                else if(edge_select.equals("ubike")){
                    edge_bus_check.setImageResource(R.drawable.icon_uncheck);
                    edge_ubike_check.setImageResource(R.drawable.icon_check);
                    edge_carpark_check.setImageResource(R.drawable.icon_uncheck);
                }
                else{
                    edge_bus_check.setImageResource(R.drawable.icon_uncheck);
                    edge_ubike_check.setImageResource(R.drawable.icon_uncheck);
                    edge_carpark_check.setImageResource(R.drawable.icon_check);
                }
            }
        });
    }
}
