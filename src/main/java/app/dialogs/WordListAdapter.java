/*
 * Adapts a list of strings to rows of definition_list_item_view, each showing its word in upper
 * case, struck through when CustomDictionary reports the word as removed.
 */
package app.dialogs;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sytetor.snapcheats.wordchums.R;

import java.util.List;

import fenravik.CustomDictionary;

public class WordListAdapter extends BaseAdapter {
    private Context context;
    private List<String> items;

    public WordListAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Swaps the backing list; this method does not call notifyDataSetChanged.
     */
    public void setItems(List<String> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever items is replaced or reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row is reused, and a new one is inflated only when the list has none to
        // offer.
        View rowView = convertView;
        if (rowView == null)
            rowView = inflater.inflate(R.layout.definition_list_item_view, parent, false);
        TextView wordText = (TextView)rowView.findViewById(R.id.word_text);
        wordText.setText(items.get(position).toUpperCase());

        // Both branches set the flag explicitly because a recycled row keeps the strike-through
        // from the word it showed before.
        if (CustomDictionary.getInstance(context).isRemoved(items.get(position)))
            wordText.setPaintFlags(wordText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        else
            wordText.setPaintFlags(wordText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        return rowView;
    }
}
