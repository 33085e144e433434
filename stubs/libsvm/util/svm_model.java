/*
 * Stand-in: the libsvm model under the name the project's models use. It is libsvm's own
 * libsvm.svm_model (tw.edu.ntu.csie:libsvm), whose public fields Jackson reads and writes.
 */
package libsvm.util;

public class svm_model extends libsvm.svm_model {

    private static final long serialVersionUID = 1L;
}
