/*
 * Binds news feed items into feed_list_item rows, showing each title and a subtitle made of the
 * author and a formatted date. Rows are recycled through convertView, and a Holder stored in each
 * row's tag means view lookups run only once per inflated row. setData replaces the whole list.
 */
package com.talvetix.weei;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talvetix.datatype.NewsFeedItem;

import java.util.List;

/**
 * An <tt>ArrayAdapter</tt> for displaying news feed items
 * with the author and date in the subtitle.
 *
 */
public class NewsFeedItemAdapter extends ArrayAdapter<NewsFeedItem> {

	/**
	 * Input patterns handed to getDateString to parse each item's date; the output pattern comes
	 * from StoryFragment.DATE_OUTPUT_FORMAT.
	 */
	private static final String[] DATE_INPUT_FORMATS = {
		"MM/dd/yyyy - hh:mma zzz"
	};
			
	private final LayoutInflater _inflater;
	
	public NewsFeedItemAdapter(Context context) {
		super(context, R.layout.feed_list_item);
		_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setData(List<NewsFeedItem> data) {
		// The list is cleared first, so null data leaves the adapter empty; addAll is used only
		// from API 11, where it exists.
		clear();
		
		if(data != null) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				addAll(data);
			} else {
				for(NewsFeedItem item : data) {
					add(item);
				}
			}
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			convertView = _inflater.inflate(R.layout.feed_list_item, parent, false);
		}
		
		NewsFeedItem item = getItem(position);
		
		Holder holder = Holder.get(convertView);
		
		holder.title.setText(item.getTitle());
		
		// With an author the subtitle reads the author, then " | ", then the date; without one it
		// is just the date.
		if(!TextUtils.isEmpty(item.getAuthor())) {
			holder.date.setText(item.getAuthor() 
					+ " | "
					+ item.getDateString(StoryFragment.DATE_OUTPUT_FORMAT, DATE_INPUT_FORMATS));
		} else {
			holder.date.setText(item.getDateString(StoryFragment.DATE_OUTPUT_FORMAT, DATE_INPUT_FORMATS));
		}
		
		return convertView;
	}
	
	private static final class Holder {
		public final TextView title, date;
		
		public static Holder get(View v) {
			// Reuses the Holder stored in the tag if there is one; otherwise the constructor finds
			// both views and stores itself as the tag.
			return (v.getTag() instanceof Holder) ? (Holder) v.getTag()
					: new Holder(v);
		}
		
		private Holder(View v) {
			title = (TextView) v.findViewById(R.id.feedItemTitle);
			date = (TextView) v.findViewById(R.id.feedItemDate);
			
			v.setTag(this);
		}
	}

}
