/*
 * Orders strings by String.compareTo, which is case-sensitive lexicographic order by UTF-16 code
 * unit, so "Z" sorts before "a".
 */
package com.valnozo.core.screenshot;

import java.util.Comparator;

class PathNameComparator implements Comparator<String>
{
    final PathBrowser outer;

    PathNameComparator(PathBrowser pathbrowser)
    {
        super();
        outer = pathbrowser;
    }

    @Override
    public int compare(String first, String second)
    {
        return first.compareTo(second);
    }
}
