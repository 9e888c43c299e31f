/*
 * Fills app_list_item rows from four parallel arrays. The names back the ArrayAdapter's items and
 * its count, and the icons, versions and statuses are read at the same position.
 */
package support;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.habxbit.launcher.R;

/**
 * The launcher's rows: each app's icon, name, version and status.
 */
public final class AppListAdapter extends ArrayAdapter<String> {
    private final Integer[] iconIds;
    private final String[] versions;
    private final String[] statuses;

    public AppListAdapter(Context context, String[] names, Integer[] iconIds, String[] versions, String[] statuses) {
        // The names array sets the count, so the other three arrays need at least as many entries
        // or getView throws ArrayIndexOutOfBoundsException.
        super(context, R.layout.app_list_item, names);
        this.iconIds = iconIds;
        this.versions = versions;
        this.statuses = statuses;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, but all four views are set again below, so no value
        // from its previous app remains.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.app_list_item, parent, false);
        ((ImageView) row.findViewById(R.id.image_icon)).setImageResource(iconIds[position]);
        ((TextView) row.findViewById(R.id.text_name)).setText(getItem(position));
        ((TextView) row.findViewById(R.id.text_version)).setText(versions[position]);
        ((TextView) row.findViewById(R.id.text_status)).setText(statuses[position]);
        return row;
    }
}
