/*
 * Enumerates the evaluation metrics and maps each one to text in both directions: asString gives
 * its identifier, description and shortName give readable labels, and fromString turns an
 * identifier back into the constant. Every constant's stored string equals its name, so
 * fromString(m.asString()) returns m for each of the 23 metrics.
 */
package gr.solnomex.lib.common.metric;

/**
 * String enum containing the available metrics.
 *
 */
public enum MetricId {
	AUC("AUC"),
	AP("AP"),
	PAIRED_AUC("PAIRED_AUC"),
	ACC("ACC"),
	BACC("BACC"),
	F1("F1"),
	AVG_F1("AVG_F1"),
	TP("TP"),
	FP("FP"),
	TN("TN"),
	FN("FN"),
	IG("IG"),
	IG_RATIO("IG_RATIO"),
	PRECISION("PRECISION"),
	RECALL("RECALL"),
	SENSITIVITY("SENSITIVITY"),
	SPECIFICITY("SPECIFICITY"),
	ROC_SENSITIVITY("ROC_SENSITIVITY"),
	ROC_SPECIFICITY("ROC_SPECIFICITY"),
	AVG_MCC("AVG_MCC"),
	MCC("MCC"),
	R2("R2"),
    CI("CI");
	/**
	 * Identifier text returned by asString; for every constant it matches the string fromString
	 * accepts.
	 */
	private final String value;

	private MetricId(String value) {
		this.value = value;
	}

	/**
	 * Represents this object string form
	 *
	 * @return The object as a string.
	 */
	public String asString() {
		return value;
	}

	/**
	 * Long label for display; unlike shortName it keeps explanatory parentheticals, e.g. AP gives
	 * Average Precision followed by its curve alias.
	 */
	public String description() {
		switch (this) {
		case F1:
			return "F1 Score";
		case AVG_F1:
			return "Average F1 Score";
		case FP:
			return "False Positive Ratio";
		case TP:
			return "True Positive Ratio";
		case FN:
			return "False Negative Ratio";
		case TN:
			return "True Negative Ratio";
		case ACC:
			return "Accuracy";
		case BACC:
			return "Balanced Accuracy";
		case AUC:
			return "Area Under The Curve";
		case RECALL:
			return "True Positive Rate (a.k.a. Sensitivity, Recall. Hit Rate)";
		case PRECISION:
			return "Precision";
		case SENSITIVITY:
			return "Sensitivity";
		case SPECIFICITY:
			return "Specificity";
		case IG:
			return "Information Gain";
		case IG_RATIO:
			return "Information Gain Ratio";
		case PAIRED_AUC:
			return "Paired AUC";
		case ROC_SENSITIVITY:
			return "Roc Sensitivity";
		case ROC_SPECIFICITY:
			return "False Positive Rate (a.k.a. False Alarm Rate)";
		case MCC:
			return "Matthews correlation criterion (phi coefficient)";
		case AVG_MCC:
			return "Average Matthews correlation criterion (avg phi coefficient)";
		case AP:
			return "Average Precision (a.k.a. Area Under the Precision-Recall curve)";
		case R2:
			return "R Square";
        case CI:
            return "Concordance Index";
		// Every constant has a case above, so this is reached only if a constant is added without
		// a matching label.
		default:
			throw new IllegalArgumentException("Unhandled MetricID " + this);
		}
	}

	/**
	 * Compact label; it matches description except for RECALL, ROC_SPECIFICITY, MCC, AVG_MCC and
	 * AP, where the parenthetical or trailing wording is dropped, e.g. MCC gives Matthews
	 * correlation.
	 */
	public String shortName() {
		switch (this) {
		case F1:
			return "F1 Score";
		case AVG_F1:
			return "Average F1 Score";
		case FP:
			return "False Positive Ratio";
		case TP:
			return "True Positive Ratio";
		case FN:
			return "False Negative Ratio";
		case TN:
			return "True Negative Ratio";
		case ACC:
			return "Accuracy";
		case BACC:
			return "Balanced Accuracy";
		case AUC:
			return "Area Under The Curve";
		case RECALL:
			return "True Positive Rate";
		case PRECISION:
			return "Precision";
		case SENSITIVITY:
			return "Sensitivity";
		case SPECIFICITY:
			return "Specificity";
		case IG:
			return "Information Gain";
		case IG_RATIO:
			return "Information Gain Ratio";
		case PAIRED_AUC:
			return "Paired AUC";
		case ROC_SENSITIVITY:
			return "Roc Sensitivity";
		case ROC_SPECIFICITY:
			return "False Positive Rate";
		case MCC:
			return "Matthews correlation";
		case AVG_MCC:
			return "Average Matthews correlation";
		case AP:
			return "Average Precision";
		case R2:
			return "R Square";
        case CI:
            return "Concordance Index";
		// As in description, this is reachable only for a constant that lacks a case.
		default:
			throw new IllegalArgumentException("Unhandled MetricID " + this);
		}
	}

	/**
	 * Case-sensitive reverse of asString: "AUC" returns AUC, while "auc" or an unknown name throws
	 * IllegalArgumentException, and a null argument throws NullPointerException from the string
	 * switch.
	 */
	public static MetricId fromString(String str) {
		switch (str) {
		case "AUC":
			return AUC;
		case "ACC":
			return ACC;
		case "BACC":
			return BACC;
		case "F1":
			return F1;
		case "AVG_F1":
			return AVG_F1;
		case "TP":
			return TP;
		case "FP":
			return FP;
		case "TN":
			return TN;
		case "FN":
			return FN;
		case "PRECISION":
			return PRECISION;
		case "RECALL":
			return RECALL;
		case "SENSITIVITY":
			return SENSITIVITY;
		case "SPECIFICITY":
			return SPECIFICITY;
		case "IG":
			return IG;
		case "IG_RATIO":
			return IG_RATIO;
		case "PAIRED_AUC":
			return PAIRED_AUC;
		case "ROC_SENSITIVITY":
			return ROC_SENSITIVITY;
		case "ROC_SPECIFICITY":
			return ROC_SPECIFICITY;
		case "MCC":
			return MCC;
		case "AVG_MCC":
			return AVG_MCC;
		case "AP":
			return AP;
		case "R2":
			return R2;
		case "CI":
			return CI;
		// Every constant has a case above, so only text outside the 23 identifiers lands here.
		default:
			throw new IllegalArgumentException("Unknown metric ID " + str);
		}
	}

}
