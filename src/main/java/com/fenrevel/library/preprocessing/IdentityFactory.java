/*
 * Returns an identity preprocessor for any data, without inspecting it; every instance compares
 * equal to every other.
 */
package com.fenrevel.library.preprocessing;

import gr.solnomex.lib.common.info.PrepId;
import gr.solnomex.lib.common.info.PreprocessorParamsInfo;
import gr.solnomex.lib.common.params.ConfParams;
import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.outcome.Outcome;

public class IdentityFactory extends PreprocessorFactory {

    private static final int VERSION = 1;

    private static final long serialVersionUID = -7855748004060826788L;

    @Override
    public Preprocessor create(Dataset data, Outcome outcome) {
        return new IdentityPreprocessor();
    }

    @Override
    public PreprocessorParamsInfo info() {
        return new PreprocessorParamsInfo(PrepId.IDENTITY, ConfParams.builder().add("name", toString()).add("type", "Identity").build());
    }

    @Override
    public int hashCode() {
        // A fixed hash matches equals, which accepts any IdentityFactory.
        return "IdentityFactory".hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IdentityFactory;
    }

    @Override
    public String toString() {
        return "IdentityFactory";
    }

    @Override
    public int version(){
        return VERSION;
    }
}
