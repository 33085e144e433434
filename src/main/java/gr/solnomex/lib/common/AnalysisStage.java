/*
 * Enumerates the stages an analysis reports, in declaration order, so ordinal and compareTo follow
 * that order; toString gives each stage a display label instead of its constant name.
 */
package gr.solnomex.lib.common;

public enum AnalysisStage {

  /**
   * The analysis start and the dataset is being retrieved and loaded.
   */
  LOADINGDATASET,
  /**
   * AHPS Phase
   */
  AISTAGE,
  /**
   * Configuration Evaluator Stage is running.
   */
  ANALYZINGDATA,
  /**
   * Performance Estimator & Final Model Generator Stage is running.
   */
  FITTINGFINALMODELS,
  /**
   * Creating extra analysis like graphical representations of the result.
   */
  CREATINGPLOTS,
  /**
   * The Analysis has finished.
   */
  FINISHED;


  @Override
  public String toString() {
    final String s;
    switch (this) {
      case LOADINGDATASET:
        s = "Data loading";
        break;
      case AISTAGE:
        s = "AHPS phase";
        break;
      case ANALYZINGDATA:
        s = "Configuration Evaluator";
        break;
      case FITTINGFINALMODELS:
        s = "Performance Estimator & Final Model Generator";
        break;
      case CREATINGPLOTS:
        s = "Creating graphics";
        break;
      case FINISHED:
        s = "Analysis Finished";
        break;
      // The throwing default lets the final local s be definitely assigned after the switch; with
      // all six constants covered it is not reached.
      default:
        throw new RuntimeException("Unknown AnalysisStage: " + this);
    }
    return s;
  }
}
