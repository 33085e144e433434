/*
 * Leaves every dataset as it is: preprocess, postprocess and construct return their input.
 */
package com.fenrevel.library.preprocessing;

import gr.solnomex.lib.datavec.dataset.Dataset;

public class IdentityPreprocessor extends Preprocessor {

    private static final long serialVersionUID = -3829102784551120311L;

    @Override
    public Dataset preprocess(Dataset data) {
        return data;
    }

    @Override
    public Dataset postprocess(Dataset data) {
        return data;
    }

    @Override
    public Dataset construct(Dataset data) {
        return data;
    }
}
