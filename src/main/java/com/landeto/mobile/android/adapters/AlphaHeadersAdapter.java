/*
 * Flattens a map of first-character buckets into one alphabetic list, where each non-empty bucket
 * is preceded by a single header row, and serves it to a ListView with a section index. Items
 * enter through addListItems or setCharacterListMap, and both end in rebuildHeaderPositionsSet.
 * That method recomputes the header positions, the position-to-letter map and the total count. Row
 * lookups then find the nearest header before a position and index into that letter's list.
 * Subclasses supply the row holder and the string whose first character picks each item's bucket.
 */
package com.landeto.mobile.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.landeto.mobile.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public abstract class AlphaHeadersAdapter<T extends Comparable<? super T>> extends BaseAdapter implements SectionIndexer {
    
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_NORMAL = 1;
    private static final int COUNT_VIEW_TYPE = 2;

    private Context mContext;
    private LayoutInflater mInflater;
    private int mListItemLayout;
    
    private int mSize;

    /**
     * Sorted list positions of the header rows; the TreeSet lets lookups find the closest header
     * before any position.
     */
    protected TreeSet<Integer> mHeaderPositionsSet;
    protected HashMap<Integer, Character> mHeaderPositionToKeyMap; // every header item takes exactly one position
    protected HashMap<Character, List<T>> mCharacterListMap;
    
    public AlphaHeadersAdapter(Context context, int listItemLayout) {
        
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListItemLayout = listItemLayout;

        mSize = 0;
        
        mHeaderPositionsSet = new TreeSet<Integer>();
        mHeaderPositionToKeyMap = new HashMap<Integer, Character>();
        mCharacterListMap = new HashMap<Character, List<T>>();
    }

    @Override
    public int getCount() {
        return mSize;
    }

    @Override
    public T getItem(int position) {

        // Stays null for header rows.
        T item = null;
        
        if(!mHeaderPositionsSet.contains(position)) {
            
            // The nearest earlier header owns this row. For example, with buckets a=[x,y] and
            // c=[z] the rows are 0:a, 1:x, 2:y, 3:c, 4:z, so position 2 gives header 0 and list
            // index 2-0-1=1, which is item y.
            int headerPosition = mHeaderPositionsSet.headSet(position).last();
            char letter = mHeaderPositionToKeyMap.get(headerPosition);
            
            item = mCharacterListMap.get(letter).get((position - headerPosition) - 1);
        }
        
        return item;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        
        boolean isHeader = mHeaderPositionsSet.contains(position);

        if(!isHeader) {
            
            AbstractListItemViewHolder listItemViewHolder = null;
            
            if(convertView == null) {
                convertView = mInflater.inflate(mListItemLayout, null);
            } else {
                // The tag is the holder made for this recycled row; the two view types keep header
                // views from arriving in this branch.
                listItemViewHolder = (AlphaHeadersAdapter.AbstractListItemViewHolder) convertView.getTag();
            }
            
            if(listItemViewHolder == null) {
                listItemViewHolder = buildListItemViewHolder(convertView);
                convertView.setTag(listItemViewHolder);
            }
            
            T t = getItem(position);
            listItemViewHolder.update(t);
        } else {
            
            HeaderViewHolder headerViewHolder = null;
            
            if(convertView == null) {
                convertView = mInflater.inflate(R.layout.alpha_headers_adapter_header_item, null);
            } else {
                headerViewHolder = (HeaderViewHolder) convertView.getTag();
            }
            
            if(headerViewHolder == null) {
                headerViewHolder = new HeaderViewHolder();
                headerViewHolder.tvHeaderLabel = (TextView) convertView.findViewById(R.id.tv_header_label);
            }

            // Header rows show their bucket letter in upper case, and digit buckets show '#'.
            headerViewHolder.tvHeaderLabel.setText(Character.toString(mHeaderPositionToKeyMap.get(position)).toUpperCase());
        }
        
        return convertView;
    }    
    
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be clicked or selected; areAllItemsEnabled returning false makes the
        // ListView consult this method.
        return !mHeaderPositionsSet.contains(position);
    }

    @Override
    public Object[] getSections() {

        String[] sectionsHeaderStrs = new String[mHeaderPositionsSet.size()];
        
        int i = 0;
        for(Integer headerPos : mHeaderPositionsSet) {
            // Section labels follow header order, so section i is the i-th header.
            sectionsHeaderStrs[i++] = Character.toString(mHeaderPositionToKeyMap.get(headerPos)).toUpperCase();
        }
        
        return sectionsHeaderStrs;
    }

    @Override
    public int getPositionForSection(int section) {
        // With headers at 0 and 3, section 1 maps to position 3.
        return (Integer) mHeaderPositionsSet.toArray()[section];
    }

    @Override
    public int getSectionForPosition(int position) {
        
        // returns the section header the provided position is a child of
        
        int headerPosition = position;
        if(!mHeaderPositionsSet.contains(position)) {
            // A child row takes the section of the closest header before it; in the example above,
            // position 4 falls under header 3, which is section 1.
            headerPosition = mHeaderPositionsSet.headSet(position).last();
        }
        
        int i = 0;
        for(int headerSetIndex : mHeaderPositionsSet) {
            if(headerPosition == headerSetIndex) {
                return i;
            }
            
            i++;
        }
        
        return -1; // didn't find a matching header in this set
    }
    
    @Override
    public int getViewTypeCount() {
        return COUNT_VIEW_TYPE;
    }

    @Override
    public int getItemViewType(int position) {
        // Two view types let the ListView recycle header rows and item rows separately.
        return mHeaderPositionsSet.contains(position) ? VIEW_TYPE_HEADER : VIEW_TYPE_NORMAL;
    }

    public void setCharacterListMap(HashMap<Character, List<T>> characterListMap) {
        mCharacterListMap = characterListMap;
        // The given map itself becomes the backing map, and then the header positions are
        // recomputed.
        rebuildHeaderPositionsSet();
    }

    public void addListItems(ArrayList<T> listToAdd) {
        
        for(T listItem : listToAdd) {
            
            String sortingString = getSortingString(listItem);
            
            // Letters are lowercased and all digits share the '#' bucket; the sorting string must
            // be non-empty or charAt throws.
            char firstChar = sortingString.toLowerCase().charAt(0);
            if(firstChar >= '0' && firstChar <= '9') {
                firstChar = '#';
            }
            
            List<T> list = mCharacterListMap.get(firstChar);
            if(list == null) {
                list = new ArrayList<T>();
                mCharacterListMap.put(firstChar, list);
            }
            
            // Items that are already present by equals are skipped.
            if(!list.contains(listItem)) {
                list.add(listItem);
            }
        }
        
        for(Character key : mCharacterListMap.keySet()) {
            List<T> localList = mCharacterListMap.get(key);
            // Each bucket is kept in its items' natural order.
            Collections.sort(localList);
        }
        
        rebuildHeaderPositionsSet();
    }

    public void clear() {
        mSize = 0;
        mHeaderPositionsSet.clear();
        mHeaderPositionToKeyMap.clear();
        mCharacterListMap.clear();
    }

    public T deleteItem(int position) {
        
        // Finds the row's bucket the same way getItem does and removes the item from it, dropping
        // the bucket once it is empty; a header must come before the given position.
        int headerPos = mHeaderPositionsSet.headSet(position).last();
        char letter = mHeaderPositionToKeyMap.get(headerPos);
        
        List<T> list = mCharacterListMap.get(letter);
        T removedItem = list.remove((position - headerPos) - 1);
        
        if(list.size() == 0) {
            mCharacterListMap.remove(letter);
        }
        
        return removedItem;
    }

    protected void rebuildHeaderPositionsSet() {
        
        mHeaderPositionsSet.clear();
        mHeaderPositionToKeyMap.clear();
        mSize = 0;
        
        // A TreeSet orders keys by char value, so '#' comes before the letters.
        TreeSet<Character> indexSet = new TreeSet<Character>(mCharacterListMap.keySet());
        
        char index;
        Iterator<Character> indexIterator = indexSet.iterator();
        while(indexIterator.hasNext()) {
            
            index = indexIterator.next();
            
            List<T> list = mCharacterListMap.get(index);
            int listCount = (list != null ? list.size() : 0);
    
            // Empty or missing buckets get no header.
            if(listCount > 0) {
                mHeaderPositionToKeyMap.put(mSize, index);
                
                mHeaderPositionsSet.add(mSize);
                // Each bucket takes one header row plus one row per item, so a=[x,y] moves the
                // next header from 0 to 3.
                mSize += listCount + 1;
            }
        }
    }
    
    // **************************
    // ****** TEMPLATE METHODS
    // **************************

    public abstract AlphaHeadersAdapter<T>.AbstractListItemViewHolder buildListItemViewHolder(View convertView);
    
    /**
     * The first character of this string chooses the item's bucket.
     */
    public abstract String getSortingString(T listItem);
    
    private class HeaderViewHolder {
        TextView tvHeaderLabel;
    }
    
    /**
     * A subclass holder that is kept as a row view's tag and refilled with each item shown.
     */
    protected abstract class AbstractListItemViewHolder {
        public abstract void update(T listItem);
    }
}
