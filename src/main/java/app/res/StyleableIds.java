package app.res;

/**
 Attribute resource ids of two styleables.
 */
public final class StyleableIds {
    public static final int[] coordinatorLayoutAttrs = {2130903620, 2130903989};
    /**
     * Ids in both arrays are in ascending numeric order; keep that order.
     */
    public static final int[] coordinatorLayoutLayoutAttrs = {16842931, 2130903635, 2130903636, 2130903637, 2130903682, 2130903691, 2130903692};
}
