package com.valnozo.core.screenshot;

import java.util.Comparator;

/**
 * Orders file names by natural String order, which is case-sensitive, so uppercase names sort
 * before lowercase ones.
 */
class PathActivity$5 implements Comparator<String>
{
    final PathBrowser outer;

    PathActivity$5(PathBrowser pathbrowser)
    {
        super();
        outer = pathbrowser;
    }

    @Override
    public int compare(String s, String s1)
    {
        return s.compareTo(s1);
    }
}
