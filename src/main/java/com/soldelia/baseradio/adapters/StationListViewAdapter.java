/*
 * Backs a list widget of radio stations. The constructor loads fonts and a placeholder image.
 * filter replaces the station list with DatabaseManager query results and notifies the view.
 * getView binds each Station to a recycled row through a ViewHolder. Station images come either as
 * inline Base64 text decoded on the spot or, when that text is empty, through LazyBitmapManager.
 * The placeholder feeds both paths: the lazy manager gets the bitmap, and its PNG bytes replace
 * Base64 text that fails to decode.
 */
package com.soldelia.baseradio.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldelia.baseradio.models.LazyBitmapManager;
import com.soldelia.baseradio.models.Station;
import com.soldelia.baseradio.utils.data.DatabaseManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The station list view adapter
 *
 */
public class StationListViewAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private List<Station> stations;
    /**
     * PNG encoding of the placeholder drawable, used when a station's Base64 image cannot be
     * decoded.
     */
    private byte[] defaultImageAsBytes;

    private Typeface typefaceRegular;
    private Typeface typefaceBold;
    private Typeface typefaceItalic;

    /**
     * Fonts, inflater and placeholder are set up once here, so getView loads no assets per row. A
     * null context is rejected before any resource is touched.
     */
    public StationListViewAdapter(Context context) throws NullPointerException{
        if(context == null) throw new NullPointerException("The context is null.");
        this.context = context;
        typefaceRegular = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans/OpenSans-Regular.ttf");
        typefaceBold = Typeface.createFromAsset(this.context.getAssets(), "fonts/OpenSans/OpenSans-Bold.ttf");
        typefaceItalic = Typeface.createFromAsset(this.context.getAssets(), "fonts/OpenSans/OpenSans-RegularItalic.ttf");

        try {
            this.stations = DatabaseManager.getInstance(this.context).station_load_all();
            this.stations = new ArrayList<>();
            this.inflater = LayoutInflater.from(this.context);


            // The drawable is found by name at runtime. The quality argument of 90 has no effect
            // because PNG is lossless.
            Bitmap defaultImage = BitmapFactory.decodeResource(this.context.getResources(), this.context.getResources().getIdentifier("temp_img", "drawable", this.context.getPackageName()));
            LazyBitmapManager.getInstance().setPlaceholder(defaultImage);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            defaultImage.compress(Bitmap.CompressFormat.PNG, 90, stream);
            defaultImageAsBytes = stream.toByteArray();
        }catch (NullPointerException ex){
            throw new NullPointerException(ex.toString());
        }
        catch (Exception e){
            throw new NullPointerException(e.toString());
        }
    }

    @Override
    public int getCount() {
        return this.stations.size();
    }

    @Override
    public Station getItem(int i) {
        return this.stations.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are list positions, so they change whenever filter replaces the list.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        final Station station = getItem(position);
        ViewHolder holder;
        // A null view means there is no row to recycle. The layout and child views are then
        // resolved by name once and cached in a holder stored as the view's tag.
        if(view == null) {
            holder = new ViewHolder();
            view = this.inflater.inflate(context.getResources().getIdentifier("activity_listview_station", "layout", context.getPackageName()), null);

            holder.name = view.findViewById(
                    this.context.getResources().getIdentifier("station_name", "id", context.getPackageName()));
            holder.description = view.findViewById(
                    this.context.getResources().getIdentifier("station_description", "id", context.getPackageName()));
            holder.image = view.findViewById(
                    this.context.getResources().getIdentifier("station_image", "id", context.getPackageName()));

            holder.name.setTypeface(typefaceBold);
            holder.description.setTypeface(typefaceRegular);

            view.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
        }

        holder.name.setText(station.getName());
        holder.description.setText(station.getDescription());

        // A non-empty image string is treated as inline Base64. If decoding throws, the
        // placeholder bytes are used instead.
        if(!station.getImagen().equals("")) {
            byte[] imageAsBytes = null;
            try {
                imageAsBytes = Base64.decode(station.getImagen(), Base64.DEFAULT);
            }catch(Exception ex) {
                imageAsBytes = this.defaultImageAsBytes;
            }
            Bitmap imagen = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
            holder.image.setImageBitmap(imagen);
        }
        else {
            // With no inline image, LazyBitmapManager is asked to fill this row's ImageView for
            // the station id, in WEBP format.
            LazyBitmapManager.getInstance().loadStationBitmap(station.getNid(), holder.image, Bitmap.CompressFormat.WEBP);

        }

        return view;
    }

    public void filter(String filter, String type) {
        // A null filter is treated as empty. An empty filter reloads all stations for "all" or
        // favorites for "favorite". Any other type keeps the current list but still notifies the
        // view. A non-empty filter goes to station_searching with the type, for example
        // filter("jazz", "favorite").
        if (filter == null){ filter = "";};
        if (filter.length() == 0) {
            if (type.equals("all")) {
                this.stations = DatabaseManager.getInstance(this.context).station_load_all();
            } else if (type.equals("favorite")) {
                this.stations = DatabaseManager.getInstance(this.context).station_load_favorites();
            }
        }
        else {
            this.stations = DatabaseManager.getInstance(this.context).station_searching(filter, type);
        }
        notifyDataSetChanged();
    }

    /**
     * Caches a row's child views so recycled rows skip findViewById.
     */
    public class ViewHolder {
        TextView name;
        TextView description;
        ImageView image;
    }
}
