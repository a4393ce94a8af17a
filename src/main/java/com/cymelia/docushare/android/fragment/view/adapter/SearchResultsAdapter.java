/*
 * Displays search results as list rows with name, file type icon, size, summary, date, folder
 * location and a content snippet whose server-marked matches are shown in bold. Instead of a
 * holder object, each child view is stored on the row as a tag keyed by its own resource id, so
 * binding fetches views with getTag and skips any the current layout lacks. The selected result is
 * tracked by object id rather than by position and drives the row background. One shared listener
 * on the info buttons reads the bound object back from the button's tag and passes it to the
 * InfoClickListener.
 */
package com.cymelia.docushare.android.fragment.view.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.view.FolderNavigationBar;
import com.cymelia.docushare.android.fragment.view.adapter.base.BaseListAdapter;
import com.cymelia.docushare.android.function.extension.ExtensionInfoFiller;
import com.cymelia.docushare.android.function.extension.FileExtensionType;
import com.cymelia.docushare.android.function.extension.NormalIconFunction;
import com.cymelia.docushare.android.function.filesize.NormalFileSizeFunction;
import com.cymelia.docushare.android.function.time.DateFormatFunction;
import com.cymelia.docushare.android.function.time.SettingsAwareDateFormatFunction;
import com.cymelia.docushare.android.helpers.CmisObjects;

import java.math.BigInteger;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.commons.PropertyIds;

public class SearchResultsAdapter extends BaseListAdapter<CmisObject> {

	private static final String TAG = SearchResultsAdapter.class.getSimpleName();

	private static final String CLOSING_SNIPPET_TAG = "</b>";
	private static final String OPENING_SNIPPET_TAG = "<b>";
	/**
	 * Number of characters kept before the first highlighted match when cutLeadingChars shortens a
	 * snippet.
	 */
	private static final int LEAVE_LEADING_CHARS_COUNT = 40;
    private final InfoClickListener infoListener;
	
    /**
     * Id of the highlighted result, or null; compared with each row's object id while binding.
     */
    private String selectedId;

    /**
     * When false, rows hide the location and snippet views; changed through
     * setShowLocationSnippetColumns.
     */
    private boolean showLocationSnippetColumns = true;

   	private final DateFormatFunction dateFormat;
    private final NormalFileSizeFunction fileSizeFunction;
    private final ExtensionInfoFiller extensionInfoFiller;
    /**
     * Path segments passed to CmisObjects.pickPathToRoot when building each row's location text.
     */
    private final List<String> pathToRoot;


    private boolean hasMoreResults = false;

    public SearchResultsAdapter(Activity context, List<CmisObject> data, List<String> pathToRoot,
			InfoClickListener infoListener) {

		super(context, data);

        // The listener is not checked for null, so the info click handler tests it before calling
        // it.
        this.infoListener = infoListener;

        this.dateFormat = new SettingsAwareDateFormatFunction(context);
        this.fileSizeFunction = new NormalFileSizeFunction(context);
        Function<String, FileExtensionType> fileExtensionTypeFunction = DocuShareApp.get(context).fileExtensionTypeFunction;
        this.extensionInfoFiller = new ExtensionInfoFiller(Preconditions.checkNotNull(new NormalIconFunction()),fileExtensionTypeFunction);
        this.pathToRoot = pathToRoot;
	}

    /**
     * Passing null clears the selection, and the refresh redraws the visible rows so the old and
     * new selection backgrounds update.
     */
    public void setSelected(CmisObject cmisObject){
        selectedId = cmisObject != null ? cmisObject.getId() : null;

        notifyDataSetChanged();
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view;

		if (convertView == null) {

			view = layoutInflater.inflate(R.layout.search_results_list_item, parent, false);

            // Each lookup stores the found view, or null when the layout lacks it, as a tag under
            // its own id, so later binds skip the search and can test for absence.
            find(view, R.id.name);
            find(view, R.id.icon);
            find(view, R.id.extension);
            find(view, R.id.date);
            find(view, R.id.content);
            find(view, R.id.size);
            find(view, R.id.description);
            find(view, R.id.text_snippet);
            find(view, R.id.object_location);

            View button = find(view, R.id.info);
            if(button != null) {
                button.setOnClickListener(infoButtonListener);
            }

        } else {
			view = convertView;
		}
		
		CmisObject object = getItem(position);
		TextView tv;
		
		((TextView) getTag(view, R.id.name)).setText(object.getName());
        ((ImageView) getTag(view , R.id.icon)).setImageResource(0);
        ((View) getTag(view, R.id.content)).setBackgroundResource(0);

		// The icon and content background were reset just above so a recycled row keeps no earlier
		// ones. Links then get the icon for the .url extension and an empty size, since they have
		// no content stream length to show.
		if (CmisObjects.isUrl(object)) {
            extensionInfoFiller.fillView(view, ".url");
            TextView sizeView = getTag(view, R.id.size);
            if (sizeView != null) {
                sizeView.setText("");
            }
		} else {

            // Only documents have a content stream file name, so other objects keep the cleared
            // icon.
            if(object instanceof Document) {
                extensionInfoFiller.fillView(view, ((Document)object).getContentStreamFileName());
            }

            TextView textView = getTag(view, R.id.size);
            if (getTag(view, R.id.size) != null) {
                // A missing length shows as empty text instead of a size.
                BigInteger contentStreamLength = object.getPropertyValue(PropertyIds.CONTENT_STREAM_LENGTH);
                textView.setText(contentStreamLength == null ? "" : fileSizeFunction.apply(contentStreamLength.longValue()));
            }
		}

        tv = getTag(view, R.id.description);
		if (tv != null) {
            // The summary comes from a server-specific property id and is cast straight to String.
            tv.setText((String) object.getPropertyValue("ds:summary$STRING"));
		}

		tv = getTag(view, R.id.date);
		if (tv != null) {
            GregorianCalendar lastModificationDate = object.getLastModificationDate();
            tv.setText(lastModificationDate != null ? dateFormat.apply(lastModificationDate.getTime()) : "");
		}

		tv = getTag(view, R.id.object_location);
        if(tv != null) {
            tv.setVisibility(showLocationSnippetColumns ? View.VISIBLE : View.GONE);
            if(showLocationSnippetColumns) {
                // The location text joins the path that CmisObjects.pickPathToRoot picks for this
                // object from the adapter's pathToRoot.
                tv.setText(FolderNavigationBar.NavBarFolderInfo.joinPath(CmisObjects.pickPathToRoot(object, pathToRoot)));
            }
        }

        tv = getTag(view, R.id.text_snippet);
		if (tv != null) {
            tv.setText(highlightKeyword((String) object.getPropertyValue("ds:contentSnippet$STRING")));
            tv.setVisibility(showLocationSnippetColumns ? View.VISIBLE : View.GONE);
		}

        View info = getTag(view, R.id.info);
        if(info != null) {
            // The bound object is stored on the info button under its own key so the shared
            // listener knows which result was tapped.
            info.setTag(R.id.cmis_object, object);
        }

		view.setBackgroundResource(Objects.equal(selectedId, object.getId()) ? R.drawable.item_selector_selected : R.drawable.item_selector_normal);
		
		return view;
	}

	/**
	 * Turns a server snippet marked with <b> and </b> into styled text. Runs of whitespace
	 * collapse to one space, cutLeadingChars trims the start, and each tag pair is removed with
	 * its inner text set bold. A null snippet yields empty text.
	 */
	private CharSequence highlightKeyword(String string) {

		if (string == null) {
			return "";
		}

		string = string.replaceAll("\\s+", " ");
		string = cutLeadingChars(string);

		SpannableStringBuilder ssb = new SpannableStringBuilder(string);

		int i = 0;
		int replaced = 0;
		// i indexes the unchanged string while ssb shrinks by seven characters for each replaced
		// pair, and replaced converts between the two. For "a <b>x</b> b", the opening at 2 and
		// closing at 6 produce "a x b" with bold on 2 to 3, and replaced becomes 7 for the next
		// match.
		while ((i = string.indexOf(OPENING_SNIPPET_TAG, i)) != -1) {

			int fromOpening = i - replaced;
			int closing = string.indexOf(CLOSING_SNIPPET_TAG, i + 1);
			// An opening tag with no closing tag after it ends the loop, leaving it and all later
			// text as plain characters.
			if (closing == -1) {
				break;
			}
			int fromClosing = closing - replaced;

			CharSequence snippet = ssb.subSequence(fromOpening + OPENING_SNIPPET_TAG.length(), fromClosing);

			ssb.replace(fromOpening, fromClosing + CLOSING_SNIPPET_TAG.length(), snippet);

			replaced += OPENING_SNIPPET_TAG.length() + CLOSING_SNIPPET_TAG.length();

			ssb.setSpan(new StyleSpan(Typeface.BOLD), fromOpening, fromOpening + snippet.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			i += OPENING_SNIPPET_TAG.length();
		}

		return ssb;
	}

	/**
	 * Drops text before the first match, keeping at most LEAVE_LEADING_CHARS_COUNT characters and
	 * starting after a space. With the first <b> at 100 and a space at 65, the search starts at 60
	 * and the result begins at 66.
	 */
	private String cutLeadingChars(String string) {

		int i = string.indexOf(OPENING_SNIPPET_TAG);

		// With no tag, i is -1 and the negative start searches from 0. j then exceeds i and
		// becomes -1, so the string is returned unchanged. If no space is found, j is 0 and the
		// string is also returned whole.
		int j = string.indexOf(' ', i - LEAVE_LEADING_CHARS_COUNT) + 1;

		// A space found after the tag would cut into the match, so the cut is capped to start
		// exactly at the tag.
		if (j > i) {
			j = i;
		}

		return j > 0 ? string.substring(j) : string;
	}

	public void setShowLocationSnippetColumns(boolean showMatchingSnippetColumns) {
        this.showLocationSnippetColumns = showMatchingSnippetColumns;

		notifyDataSetChanged();
	}

    private View find(View view, int id) {

        View tag = view.findViewById(id);
        view.setTag(id, tag);

        return tag;
    }

    private static <T> T getTag(View view, int id) {

        return (T)view.getTag(id);
    }

    /**
     * Only stored and returned here; no other code in this class reads the flag.
     */
    public boolean hasMoreResults() {
        return hasMoreResults;
    }

    public void setHasMoreResults(boolean has) {
        this.hasMoreResults = has;
    }

    /**
     * Finds the selected object by id in the current data. Returns null when nothing is selected
     * or when that id is no longer present.
     */
    public CmisObject getSelectedCmisObject() {
        CmisObject selected = null;

        if(this.selectedId != null) {
            for(int i = 0, l = data.size(); i < l; ++i) {
                CmisObject cmisObject = data.get(i);
                if(selectedId.equals(cmisObject.getId())) {
                    selected = cmisObject;
                    break;
                }
            }
        }

        return selected;
    }

    public static interface InfoClickListener {
        public void onInfoClick(CmisObject object);
    }

    private final View.OnClickListener infoButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // getView attached the object to this button, so the tap reports the result the row
            // showed most recently.
            CmisObject cmisObject = getTag(v, R.id.cmis_object);

            Log.d(TAG, "infoBtn.onClick: id=" + cmisObject.getId());
            if(SearchResultsAdapter.this.infoListener != null) {
                SearchResultsAdapter.this.infoListener.onInfoClick(cmisObject);
            }
        }
    };
}
