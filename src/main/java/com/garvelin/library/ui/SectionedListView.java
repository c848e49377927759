package com.garvelin.library.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ListView that shows multiple sections with this pattern:
 *   Section 1 header
 *   Section 1 row 1
 *   Section 1 row 2
 *   Section 2 header
 *   Section 2 row 1
 *   ...
 */
public class SectionedListView extends ListView {

	public SectionedListView(Context context) {
		super(context);
	}

	public SectionedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SectionedListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public SectionedListView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}
	
	@Override
	public final void setAdapter(ListAdapter adapter) {
		// Only the nested SectionedListView.Adapter is accepted, because it maps list positions
		// onto headers and rows; anything else throws.
		if (!(adapter instanceof Adapter)) {
			throw new IllegalArgumentException("Adapter must be of type SectionedListView.Adapter!");
		}
		super.setAdapter(adapter);
	}
	
	/**
	 * Base adapter that handles conversion from a multi-section adapter to a single list.
	 * <p>
	 * It will call your section and item adapters like this:
	 *   0: header for section 0
	 *   1: section view 0,0
	 *   2: section view 0,1
	 *   3: header for section 1
	 *   4: section view 1,0
	 *   ...
	 */
	public static abstract class Adapter extends BaseAdapter {

		protected Context mContext;
		protected LayoutInflater mInflater;
		
		private int mCount;
		private List<Integer> mSectionStartIndices;
		
		public Adapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
			// This runs inside the base constructor, before subclass field initializers. A field
			// with an initializer that is set in initDataSource is overwritten afterwards.
			initDataSource();
			
			mCount = 0;
			// Counts and section starts are computed once here; later data changes are not
			// reflected.
			mSectionStartIndices = new ArrayList<Integer>(getSectionCount());
			for (int i = 0; i < getSectionCount(); i++) {
				// Starts are strictly ascending, since each section adds at least its header.
				// Sections of 2 and 3 rows give starts [0, 3] and a count of 7.
				mSectionStartIndices.add(mCount);
				
				mCount += 1; // For header
				mCount += getCountForSection(i);
			}
		}
		
		/**
         * Initialize your data source to hold sectioned data.
         */
        protected abstract void initDataSource();

		/**
		 * Return the number of sections in your data source.
		 */
		public abstract int getSectionCount();

        /**
		 * Return the number of section rows in the specified section index.
         * @param sectionIndex Index of the section to get row count for.
		 */
        public abstract int getCountForSection(int sectionIndex);
        
		/**
         * Return the header view for the specified section.
         * <p>
         * Either construct a new section header view or convert the given one to display data for the specified section header.
         * @param sectionIndex Index of the section to display data for.
         * @return A view representing the header for the specified section.
         */
		public abstract View getSectionHeaderView(int sectionIndex, View convertView, ViewGroup parent);

		/**
		 * Return the section row view for the specified row and section.
		 * <p>
		 * Either construct a new section row view or convert the given one to display data for the specified section row.
		 * @param sectionIndex The index of the section of the item to return.
		 * @param itemIndex The index of the item within the specified section to return data for.
		 * @return A view representing the section row at the specified index with data from it's corresponding section object.
		 */
		public abstract View getItemView(int sectionIndex, int itemIndex, View convertView, ViewGroup parent);
		
        /**
         * @param position global position of item in the list
         * @return index of the section the item is in (starting at 0)
         */
        private int getSectionForPosition(int position) {
        	int sectionCount = getSectionCount();
        	// With a single section, every position belongs to section 0.
        	if(sectionCount == 1)
        		return 0;
        	// Positions after the last header belong to the last section.
        	if(position > mSectionStartIndices.get(sectionCount - 1))
        		return sectionCount - 1;
            for (int i = 1; i < sectionCount; i++) {
                // The first start past the position marks the next section. With starts [0, 3],
                // position 2 stops at i = 1 and returns section 0.
                if (mSectionStartIndices.get(i) > position) {
                    return i - 1;
                }
            }
            throw new IllegalStateException("Unable to find section for position: " + position);
        }
        
        private int getSectionHeaderForPosition(int position) {
            // Returns the section index when the position is a header start, and a negative value
            // otherwise.
            return Collections.binarySearch(mSectionStartIndices, position);
        }
        
        
        // Adapter overrides
        @Override
        public final int getCount() {
            return mCount;
        }
        
        @Override
        public final Object getItem(int position) {
        	// Always null; row data is reached only through getItemView.
        	return null;
        }

        @Override
        public final long getItemId(int position) {
            // Row ids are simply list positions.
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            int sectionHeaderIndex = getSectionHeaderForPosition(position);
            if(sectionHeaderIndex >= 0) {
            	// It's a section header
            	return getSectionHeaderView(sectionHeaderIndex, convertView, parent);
            } else {
            	// It's an item within a section
            	// Get the section index
            	int sectionIndex = getSectionForPosition(position);
            	// Determine the item index within the section
            	// get the header position and subtract 1 (for the header)
            	int itemIndex = position - mSectionStartIndices.get(sectionIndex) - 1;
            	// With starts [0, 3], position 5 is section 1, item 5 - 3 - 1 = 1.
            	return getItemView(sectionIndex, itemIndex, convertView, parent);
            }
        }
	}
}
