/*
 * Keeps an ordered list of fragment tags in one lazily created shared instance. Each tag appears
 * only once, and addFragment moves a repeated tag to the end, so getLastFragmentTag gives the tag
 * added most recently.
 */
package com.valnerix.youtube.project.holder;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FragmentStateHolder {

    private final Context context;
    private static FragmentStateHolder instance;
    private List<String> fragmentTagList;
    public FragmentStateHolder(Context context) {
        this.context = context;
        fragmentTagList = new ArrayList<>();
    }
    public static FragmentStateHolder getInstance(Context context){
        if (instance == null) {
            instance = new FragmentStateHolder(context);
        }
        return instance;
    }


    public void resetList(){
        fragmentTagList = null;
        fragmentTagList = new ArrayList<>();
    }

    /**
     * Adding a tag that is already present moves it to the end, so adding a to [a, b] gives [b,
     * a].
     */
    public void addFragment(String tag){
        if (!fragmentTagList.contains(tag)) {
            fragmentTagList.add(tag);
        } else {
            fragmentTagList.remove(tag);
            fragmentTagList.add(tag);
        }
    }
    public void removeFragment(String tag) {
        fragmentTagList.remove(tag);
    }
    /**
     * Returns the live list, so changes made by callers alter the holder's state.
     */
    public List<String> getFragmentTagList() {
        return fragmentTagList;
    }

    /**
     * Throws IndexOutOfBoundsException when the list is empty.
     */
    public String getLastFragmentTag(){
        return fragmentTagList.get(fragmentTagList.size() - 1);
    }
}
