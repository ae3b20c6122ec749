/*
 * Adapter that inflates one list_single row per position and fills it from parallel arrays given
 * to the constructor; the row count comes from the count argument, not from the array length.
 */
package talririx.favourites;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import talririx.talririx.R;

// A row: the profile picture imageId[0], the label web[i] and the presence icon imageId1[i]
public class CustomList extends ArrayAdapter<String> {

    private final Activity context;
    private final String[] web;
    private final Integer[] imageId, imageId1;
    /**
     * Rows reported to the list; web and imageId1 need at least this many entries.
     */
    private final int count;

    public CustomList(Activity context, String[] web, Integer[] imageId, Integer[] imageId1, int count) {
        super(context, R.layout.list_single, web);
        this.context = context;
        this.web = web;
        this.imageId = imageId;
        this.imageId1 = imageId1;
        this.count = count;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A fresh row is inflated on every call and the recycled view is ignored, so getView also
        // works when called with null, as the tests do.
        View rowView = context.getLayoutInflater().inflate(R.layout.list_single, parent, false);
        ((ImageView) rowView.findViewById(R.id.img)).setImageResource(imageId[0]);
        ((TextView) rowView.findViewById(R.id.txt)).setText(web[position]);
        ((ImageView) rowView.findViewById(R.id.img1)).setImageResource(imageId1[position]);
        return rowView;
    }
}
