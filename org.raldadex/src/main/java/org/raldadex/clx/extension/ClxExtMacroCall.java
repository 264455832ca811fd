/*
 * A call of a macro, used as a formula. ClxExtMacroCallPostPrep is the call that is linked to its
 * macro after building.
 */
package org.raldadex.clx.extension;

import org.raldadex.clx.expr.ClxFormula;

public abstract class ClxExtMacroCall implements ClxFormula {

}
