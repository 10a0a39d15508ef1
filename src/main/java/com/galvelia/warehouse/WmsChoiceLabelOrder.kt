package com.galvelia.warehouse

// Orders choices by their label.
internal object WmsChoiceLabelOrder : Comparator<WmsChoice> {
    /**
     * Natural order of labels; compareValues puts nulls first, equal labels give 0.
     */
    override fun compare(a: WmsChoice, b: WmsChoice): Int = compareValues(a.label, b.label)
}
