/*
 * Orders seasons by season_number in ascending order, treating a missing number as 0.
 */
package com.belbenix.p2pvip.ui

import com.belbenix.p2pvip.data.Season

class SeasonNumberComparator : java.util.Comparator<Season> {
    override fun compare(
        a: Season,
        b: Season,
    ) = compareValues(a.season_number ?: 0, b.season_number ?: 0)
}
