/*
 * Transformer that leaves the dataset unchanged and returns its samples as dataset.asSamples gives
 * them; the constructor is private, so the shared SINGLETON is used.
 */
package gr.solnomex.lib.datavec.variable.util;

import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.sample.Sample;

public class IdentityVariableTransformer extends VariableTransformer {

    public static final IdentityVariableTransformer SINGLETON = new IdentityVariableTransformer();

    private static final long serialVersionUID = -5828563714923390608L;

    private IdentityVariableTransformer() {
        // Singleton
    }

    @Override
    public Sample[] transform(Dataset dataset) {
        return dataset.asSamples();
    }

}
