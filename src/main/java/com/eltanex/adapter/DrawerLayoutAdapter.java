/*
 * Backs the side navigation drawer: it builds one row view per menu entry up front, keeps each
 * row's tag character, and turns row clicks into fragment switches through the activity. The
 * constructor reads two resource arrays, the row titles and the row tags. It maps each known
 * fragment tag to its row index and pre-inflates every row, so getView only restyles those cached
 * rows. Clicks open the fragment that matches the row, and setItemCheckedByFragmentTag lets the
 * host highlight a row from a fragment tag. The drawer itself is only opened, closed or unlocked
 * when LPApplication.isTablet is false.
 */
package com.eltanex.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eltanex.app.LPApplication;
import com.eltanex.app.R;
import com.eltanex.data.user.User;
import com.eltanex.ui.BaseFragment;
import com.eltanex.ui.FAQFragment;
import com.eltanex.ui.LPDrawer;
import com.eltanex.ui.MyProfileFragment;
import com.eltanex.ui.TasksListFragment;
import com.eltanex.ui.UserHomeActivity;
import com.eltanex.ui.WithdrawFragment;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

public class DrawerLayoutAdapter extends BaseAdapter implements
        AdapterView.OnItemClickListener {
    private LPDrawer drawerLayout;
    public ListView drawerList;
    private ArrayList<String> menuItemList;
    private final LayoutInflater mInflater;
    private UserHomeActivity activity;

    private ArrayList<Character> tag_list;
    /**
     * Pairs a row tag, written as the string form of an ITEM_ character, with the fragment tags of
     * the screen that row opens. Entries after index 0 are fragment tags, so one row could own
     * several. These strings match the tags onItemClick passes to switchToFragment, which is what
     * lets setItemCheckedByFragmentTag find the row again.
     */
    private static final String[][] fragmentsIndexData = {
            {String.valueOf(DrawerLayoutAdapter.ITEM_TASK_LIST), "com.eltanex.ui.TasksListFragment"},
            {String.valueOf(DrawerLayoutAdapter.ITEM_WITHDRAW), "com.eltanex.ui.WithdrawFragment"},
            {String.valueOf(DrawerLayoutAdapter.ITEM_MY_PROFILE), "com.eltanex.ui.MyProfile"},
            {String.valueOf(DrawerLayoutAdapter.ITEM_FAQ), "com.eltanex.ui.FAQFragment"}
    };
    /**
     * Maps a fragment tag to its drawer row index and is filled once in the constructor. Tags with
     * no row are absent, so looking them up returns null.
     */
    private Hashtable<String, Integer> menuIndexFragmentHashList = new Hashtable<String, Integer>();

    /**
     * Row tag characters as they appear as the first character of each drawer_items_tag_array
     * entry. The order of rows comes from that resource, not from these values.
     */
    public final static char ITEM_TASK_LIST = '0';
    private final static char ITEM_WITHDRAW = '1';
    private final static char ITEM_MY_PROFILE = '2';
    public final static char ITEM_FAQ = '3';

    /**
     * Set by the row touch listener on ACTION_DOWN, where -1 means no row is pressed.
     * lastTouchedPosition returns to -1 on ACTION_UP, while top and bottom keep the pixel edges of
     * the last pressed row within its parent.
     */
    public int lastTouchedPosition = -1;
    public int lastTouchedPositionTop = -1;
    public int lastTouchedPositionBottom = -1;
    /**
     * Holds one pre-inflated row per menu item, indexed by position. getView hands these out
     * instead of reusing convertView.
     */
    private ArrayList<View> views;
    
    /**
     * Monitor held while the constructor builds the tag and view lists.
     */
    public Object lock = new Object();

    private static final String TAG = "DrawerLayoutAdapter";

    public DrawerLayoutAdapter(UserHomeActivity context,
            LPDrawer drawerLayout) {
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        menuItemList = new ArrayList<String>(Arrays.asList(LPApplication.getInstance().getResources().getStringArray(R.array.drawer_items)));
        this.drawerLayout = drawerLayout;
        activity = context;

        synchronized (lock) {
            String[] tags = LPApplication.getInstance().getResources().getStringArray(R.array.drawer_items_tag_array);
            tag_list = new ArrayList<Character>(tags.length);
            // k is a row index: tag_list gets the first character of tags[k], and when the whole
            // tag string equals a fragmentsIndexData key, that key's fragment tags map to k. For
            // example, tags {"3","0"} give FAQFragment → 0 and TasksListFragment → 1. A tag longer
            // than one character is kept by its first character but matches no key.
            for(int k=0; k<tags.length; k++) {
                tag_list.add(k, Character.valueOf(tags[k].charAt(0)));
                for(int j=0; j<fragmentsIndexData.length; j++) {
                    if(tags[k].equals(fragmentsIndexData[j][0])) {
                        for(int jj=1; jj<fragmentsIndexData[j].length; jj++) {
                            this.menuIndexFragmentHashList.put(fragmentsIndexData[j][jj], k);
                        }
                    }
                }
            }
            
            // Rows are built from menuItemList while tag_list.get(i) picks each icon, so the tag
            // array must be at least as long as the title array.
            this.views = new ArrayList<View>(menuItemList.size());
            for(int i=0; i< menuItemList.size(); i++) {
                View convertView = mInflater.inflate(R.layout.view_drawer_item, drawerList, false);
                views.add(i, convertView);
                TextView name = (TextView) convertView.findViewById(R.id.drawer_item_name);
                ImageView icon = (ImageView) convertView.findViewById(R.id.drawer_item_icon);
                BadgeView badge = (BadgeView) convertView.findViewById(R.id.drawer_item_badge);
                badge.setBadgeBackgroundColor(LPApplication.getInstance().getResources().getColor(R.color.badge_color));
                name.setText(menuItemList.get(i));
                badge.updateBackGroundColor();
                badge.setTextColor(LPApplication.getInstance().getResources().getColor(R.color.badge_text_color));
                // by default, hide it at first
                badge.setVisibility(View.INVISIBLE);
                // A tag outside the four known characters leaves the icon as the layout defines
                // it.
                switch (tag_list.get(i)) {
                case ITEM_TASK_LIST:
                    icon.setImageResource(R.drawable.menu_tasks);
                    break;
                case ITEM_WITHDRAW:
                    icon.setImageResource(R.drawable.menu_withdrawal);
                    break;
                case ITEM_FAQ:
                    icon.setImageResource(R.drawable.menu_faq);
                    break;
                case ITEM_MY_PROFILE:
                    icon.setImageResource(R.drawable.my_profile_about_me_icon);
                    break;
    
                default:
                    break;
                }
            }
        }

    }

    @Override
    public int getCount() {
        return menuItemList.size();
    }

    @Override
    public String getItem(int position) {
        return menuItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Always returns the cached row for this position and ignores the recycled convertView, so
        // each position keeps its own View object across calls.
        final View v = convertView = views.get(position);        

        // The checked row gets the selected color and every other row the normal background.
        // Calling notifyDataSetChanged after a check change therefore repaints the highlight.
        if(position == this.drawerList.getCheckedItemPosition()) {
            convertView.setBackgroundColor(LPApplication.getInstance().getResources().getColor(R.color.side_drawer_selected_item));
        } else {
            convertView.setBackgroundColor(LPApplication.getInstance().getResources().getColor(R.color.side_drawer_background));
        }

        User user = LPApplication.getInstance().getAccountService().getUser();
        // on tablets, show the item name only in landscape
        if(user != null) {
            TextView name = (TextView) v.findViewById(R.id.drawer_item_name);
            // Name visibility changes only on tablets with a signed-in user; on phones the name
            // keeps whatever visibility it had.
            if (LPApplication.isTablet) {
                if(LPApplication.currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    name.setVisibility(View.VISIBLE);
                } else {
                    name.setVisibility(View.GONE);
                }
            }
        }

        // remember the touched row and refresh the list
        v.setOnTouchListener(new View.OnTouchListener() {
            // Returning false on ACTION_DOWN leaves the touch to the view's own handling.
            // ACTION_UP clears the pressed position and reports the event as consumed. Both cases
            // call notifyDataSetChanged, which runs getView again for the visible rows, and each
            // getView call sets a new listener.
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastTouchedPosition = position;
                    lastTouchedPositionTop = v.getTop();
                    lastTouchedPositionBottom = v.getBottom();

                    DrawerLayoutAdapter.this.notifyDataSetChanged();
                    break;
                case MotionEvent.ACTION_UP:
                    lastTouchedPosition = -1;
                    DrawerLayoutAdapter.this.notifyDataSetChanged();
                    result = true;
                    break;

                }
                return result;
            }
        });

        return convertView;
    }


    /**
     * On phones the drawer is unlocked before the fragment is added and closed afterwards; on
     * tablets the fragment is only added. The fragment and its tag go to the static
     * UserHomeActivity.addFragment.
     */
    public void switchToFragment(BaseFragment fragment, String fragmentTag, boolean addToBackStack) {
    	if(!LPApplication.isTablet) {
    		drawerLayout.setDrawerLockMode(LPDrawer.LOCK_MODE_UNLOCKED);
    	}
    	UserHomeActivity.addFragment(fragment, fragmentTag, addToBackStack);
   	    if(!LPApplication.isTablet)
    		drawerLayout.closeDrawer(drawerList);
    }

    /**
     * Leaves a drawer that is locked open as it is and otherwise closes it, on phones only.
     */
    public void closeDrawer() {
       	if(!LPApplication.isTablet) {
    		if(drawerLayout.getDrawerLockMode(drawerList) != LPDrawer.LOCK_MODE_LOCKED_OPEN)
    			drawerLayout.closeDrawer(drawerList);
    	}
    }

    /**
     * Looks the tag up in the map built by the constructor and checks that row. An unknown tag is
     * ignored and leaves the current check unchanged.
     */
    public void setItemCheckedByFragmentTag(String fragmentTag) {
        if(this.menuIndexFragmentHashList.get(fragmentTag) != null) {
            int checkedIndex = this.menuIndexFragmentHashList.get(fragmentTag);
            this.drawerList.setItemChecked(checkedIndex, true);
        }        
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The row is checked before the click guard below, so a click that is dropped still moves
        // the highlight.
        this.drawerList.setItemChecked(position, true);
        
        // Clicks within one second of activity.onResumeClickProtectionTimer are dropped. With the
        // timer at T, a click at T+500 ms returns here, while one at T+1000 ms goes through.
        if(System.currentTimeMillis() < activity.onResumeClickProtectionTimer + 1000) return;

        // Each case passes the same fragment tag that fragmentsIndexData lists, so
        // setItemCheckedByFragmentTag can later find this row from the fragment being shown.
        switch (tag_list.get(position)) {
        case ITEM_TASK_LIST:
        	switchToFragment(new TasksListFragment(), "com.eltanex.ui.TasksListFragment", false);
            break;
        case ITEM_WITHDRAW:
        	switchToFragment(new WithdrawFragment(), "com.eltanex.ui.WithdrawFragment", false);
            break;
        case ITEM_FAQ:
        	switchToFragment(new FAQFragment(), "com.eltanex.ui.FAQFragment", false);
            break;
        case ITEM_MY_PROFILE:
        	switchToFragment(new MyProfileFragment(), "com.eltanex.ui.MyProfile", false);        	
            break;
        // An unknown tag only logs and, on phones, closes the drawer.
        default:
            Log.e(TAG, "DrawerLayout no action defined for position " + position);
            
            if(!LPApplication.isTablet)
            	drawerLayout.closeDrawer(drawerList);

            break;

        }
    }

    /**
     * Flips the drawer between open and closed on phones and does nothing on tablets.
     */
    public void toggleDrawer() {
        if(!LPApplication.isTablet) {
            if(drawerLayout.isDrawerOpen(drawerList)) {
               drawerLayout.closeDrawer(drawerList);
            } else {
                drawerLayout.openDrawer(drawerList);
            }
        }
    }
    
}
