package org.raldadex.common;

/**
 * This class is a set, assigning a logical value to the error level (1)
 * and the warning level (2).
 */
public class XdvErrorLevelSet
{
    /** Set with only level ERROR enabled */
    public static final XdvErrorLevelSet ERROR = new XdvErrorLevelSet(true,
                                                                      false);

    /** Set with only level WARNING enabled */
    public static final XdvErrorLevelSet WARNING = new XdvErrorLevelSet(false,
                                                                        true);

    /** Set with levels ERROR and WARNING enabled */
    public static final XdvErrorLevelSet ALL = new XdvErrorLevelSet(true, true);

    /**
     * Both flags start false, so the no-argument constructor gives an empty set.
     */
    private boolean error = false;

    private boolean warning = false;

    /**
     * Creates an empty set.
     */
    public XdvErrorLevelSet()
    {
    }

    /**
     * Creates a set and sets that ERROR and/or WARNING are enabled.
     */
    public XdvErrorLevelSet(boolean error, boolean warning)
    {
        this.error = error;
        this.warning = warning;
    }

    /**
     * Adds one of error levels 1 (error) or 2 (warning) to this set.
     */
    public void add(int level) throws IndexOutOfBoundsException
    {
        // Only levels 1 and 2 exist; adding twice is harmless since it just sets the flag again.
        switch (level)
        {
            case 1:
                error = true;
                break;
            case 2:
                warning = true;
                break;
            default:
                // IndexOutOfBoundsException is unchecked, so callers passing a constant level need
                // no handling.
                throw new IndexOutOfBoundsException("Value must be 1 " +
                                                    "or 2, not " +
                                                    level);
        }
    }

    /**
     * Return true if this set contains error level 1 (error)
     * or 2 (warning).
     */
    public boolean contains(int level)
    {
        // Unlike add, an unknown level is not an error here and simply reports false.
        if (level == 1)
            return error;
        else if (level == 2)
            return warning;
        else
            return false;
    }
}
