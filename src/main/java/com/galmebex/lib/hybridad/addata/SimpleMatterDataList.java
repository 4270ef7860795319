/*
 * Holds simple ad items, each reduced to one URL plus item metadata, which the base list's from()
 * fills through prtNewChild().
 */
package com.galmebex.lib.hybridad.addata;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleMatterDataList extends AbsMatterDataList<SimpleMatterDataList.SimpleMatterData> {

    private static final long serialVersionUID = 5372953728330996974L;

    SimpleMatterDataList( AbsAdData.MetaData adMetaData ) {
        super(adMetaData);
    }


    @Nullable
    public SimpleMatterData get(@NonNull String id) {
        return (SimpleMatterData) super.get(id);
    }


    public class SimpleMatterData extends AbsMatterData {

        private String mUrl;

        public String getUrl() {
            return mUrl;
        }

        @Override
        public boolean equals(Object obj) {
            if( obj instanceof SimpleMatterData ) {
                SimpleMatterData matData = (SimpleMatterData) obj;
                // Both the URL and the metadata must match.
                return matData.getUrl().equals(getUrl())
                        && matData.getMetaData().equals(getMetaData());
            } else {
                return super.equals(obj);
            }
        }

        @Override
        void from(String jsonAdMatterDataStr) throws JSONException {
            JSONObject jsonObj = new JSONObject( jsonAdMatterDataStr );
            // Both the url and metaData keys are required.
            mUrl = jsonObj.getString("url");
            mMetaData = SimpleMatterDataList.MetaData.from(jsonObj.getJSONObject("metaData"));
        }

        @Override
        public String toString() {
            // Prints the URL followed by the metadata in its own braces; for example, a url u with
            // metadata fields a, b, c, d gives {u, {a, b, c, d}}.
            return "{" + mUrl + ", " + mMetaData + "}";
        }
    }

    @Override
    protected SimpleMatterData prtNewChild() {
        // Each child is an inner instance tied to this list and its ad metadata.
        return new SimpleMatterData();
    }
}
