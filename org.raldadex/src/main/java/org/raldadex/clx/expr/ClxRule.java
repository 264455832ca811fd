/*
 * A rule pairs an id, a disabled flag, a header, an error report and a formula. It evaluates the
 * formula in three modes: a boolean result, the first error only, or every error found by stepping
 * one execution point. A disabled rule always passes: it returns true, returns no error, or adds
 * nothing.
 */
package org.raldadex.clx.expr;

import java.util.List;

import org.raldadex.clx.base.ClxValidationError;
import org.raldadex.clx.exec.ClxExecutionContext;
import org.raldadex.clx.exec.ClxExecutionPoint;
import org.raldadex.clx.extension.ClxExtErrorReport;
import org.raldadex.common.XdvValidationException;

public class ClxRule {

	private final String id;
    private final boolean disabled;
	private final ClxHeader header;
    private final ClxExtErrorReport report;
	private final ClxFormula formula;

    public ClxRule(String id, boolean disabled, ClxHeader header, ClxExtErrorReport report, ClxFormula formula) {
		this.id = id;
        this.disabled = disabled;
        this.header = header;
        this.report = report;
        this.formula = formula;
	}

    public boolean isDisabled() {
        return disabled;
    }

    public ClxFormula getFormula() {
        return formula;
    }

    public ClxHeader getHeader() {
        return header;
    }

    public String getId() {
		return id;
	}

    public ClxExtErrorReport getReport() {
        return report;
    }

    public boolean execute(ClxExecutionContext cntx) throws XdvValidationException {
        if (disabled)
            return true;
        else
			return formula.executeFormula(cntx);
	}
    
    /**
     * Returns null when the formula holds. Otherwise the report builds a single error from the
     * current context and this rule.
     */
    public ClxValidationError executeSimple(ClxExecutionContext cntx) throws XdvValidationException {
    	if (disabled)
            return null;
        else {
        	boolean valid = formula.executeFormula(cntx);
        	if (!valid)
        		return report.generateError(cntx, this);
        	else
        		return null;
        }
    }

    /**
     * Re-evaluates on one execution point until a step is valid or the point reports finished.
     * Each invalid step appends one generated error, so a formula with several failing steps
     * yields several errors. The loop stops at the first valid step.
     */
    public void executeDeep(ClxExecutionContext cntx, List errors) throws XdvValidationException {
        if (disabled)
            return;
        else {
			ClxExecutionPoint frame = new ClxExecutionPoint();
            boolean valid = false;
            while (!valid && !frame.isFinished()) {
				valid = formula.executeFormula(cntx, frame);
                if (!valid)
                    errors.add(report.generateError(cntx, this));
            }
		}
	}

	/**
	 * A disabled rule prints with a leading minus, e.g. -R1.
	 */
	public String toString() {
        return new StringBuffer().append(disabled ? "-" : "").append(id).toString();
	}

}
