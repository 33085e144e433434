/*
 * Composes preprocessing factories into a sequence. create fits each factory in list order on the
 * output of the previous fitted step, so every later step is fitted on already transformed data,
 * and collects the fitted steps in a PreprocessChainPreprocessor. That preprocessor applies
 * preprocess, postprocess and construct in the same order, with or without an REngine, and runs
 * reverse from the last step back to the first. Equality, hash, display text, info and version are
 * all derived from the member factories.
 */
package com.fenrevel.library.preprocessing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fenrevel.library.external.REngine;

import gr.solnomex.lib.common.info.PrepId;
import gr.solnomex.lib.common.info.PreprocessorParamsInfo;
import gr.solnomex.lib.common.params.ConfParams;
import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.outcome.Outcome;
import gr.solnomex.lib.datavec.variable.VariableMetaData;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class PreprocessChainFactory extends PreprocessorFactory {

    private static final long serialVersionUID = -2876328146032510806L;

    /**
     * List order is application order; getChain returns this same list object.
     */
    @JsonProperty("chain")
    private final List<PreprocessorFactory> chain;

    @JsonCreator
    public PreprocessChainFactory(@JsonProperty("chain") List<PreprocessorFactory> chain) {
        this.chain = chain;
    }

    @JsonIgnore
    public List<PreprocessorFactory> getChain() {
        return chain;
    }

    public static class PreprocessChainPreprocessor extends Preprocessor {

        private static final long serialVersionUID = 7452825589051925718L;
        @JsonProperty("pplist")
        private final LinkedList<Preprocessor> pplist;

        /**
         * Jackson constructor that takes the stored supplementary metadata directly instead of
         * gathering it from the steps.
         */
        @JsonCreator
        public PreprocessChainPreprocessor(@JsonProperty("pplist") LinkedList<Preprocessor> pplist, @JsonProperty("supplementaryMetaData") Map<String, Set<VariableMetaData>> supplementaryMetaData) {
            this.pplist = pplist;
            this.supplementaryMetaData = supplementaryMetaData;
        }

        /**
         * Passes each step's supplementaryMetaData to setSupplementaryMetaData, one step at a time
         * in list order.
         */
        public PreprocessChainPreprocessor(LinkedList<Preprocessor> ppList) {
            this.pplist = ppList;

            for (Preprocessor pp : ppList) {
                setSupplementaryMetaData(pp.supplementaryMetaData);
            }

        }

        /**
         * The output of each step is the input of the next; an empty list returns the input as is.
         */
        @Override
        public Dataset preprocess(Dataset data) {

            for (Preprocessor pp : pplist) {
                data = pp.preprocess(data);
            }
            return data;
        }

        @Override
        public Dataset preprocess(Dataset data, REngine eng) {

            for (Preprocessor pp : pplist) {
                data = pp.preprocess(data, eng);
            }
            return data;
        }

        @Override
        public Dataset postprocess(Dataset data) {

            for (Preprocessor pp : pplist) {
                data = pp.postprocess(data);
            }
            return data;
        }

        @Override
        public Dataset postprocess(Dataset data, REngine eng) {
            for (Preprocessor pp : pplist) {
                data = pp.postprocess(data, eng);
            }
            return data;
        }

        @Override
        public Dataset construct(Dataset data) {
            for (Preprocessor pp : pplist) {
                data = pp.construct(data);
            }
            return data;
        }

        @Override
        public Dataset construct(Dataset data, REngine eng) {
            for (Preprocessor pp : pplist) {
                data = pp.construct(data, eng);
            }
            return data;
        }

        /**
         * Undoes the steps in reverse order. For steps [A, B], B.reverse runs first and its result
         * is passed to A.reverse.
         */
        @Override
        public double reverse(String variable, double value) throws Exception {
            double reversedValue = value;

            for (int i = pplist.size() - 1; i >= 0; i--) {

                reversedValue = pplist.get(i).reverse(variable, reversedValue);

            }
            return reversedValue;
        }

    }

    /**
     * A dataset with no variables short-circuits to an IdentityPreprocessor without calling any
     * member factory.
     */
    @Override
    public Preprocessor create(Dataset data, Outcome outcome) {
        if (data.getNumVars() == 0) {
            return new IdentityPreprocessor();
        }

        LinkedList<Preprocessor> pplist = new LinkedList<>();

        for (PreprocessorFactory pf : chain) {
            Preprocessor curpp = pf.create(data, outcome);
            // Each fitted step transforms the data before the next factory is fitted, so, for
            // example, a normalizer after an imputer learns its means from imputed values.
            data = curpp.preprocess(data);
            pplist.add(curpp);
        }

        return new PreprocessChainPreprocessor(pplist);
    }

    /**
     * Same fitting sequence as above, but every step is created and applied with the given engine.
     */
    @Override
    public Preprocessor create(Dataset data, Outcome outcome, REngine eng) {
        if (data.getNumVars() == 0) {
            return new IdentityPreprocessor();
        }

        LinkedList<Preprocessor> pplist = new LinkedList<>();

        for (PreprocessorFactory pf : chain) {
            Preprocessor curpp = pf.create(data, outcome, eng);
            data = curpp.preprocess(data, eng);
            pplist.add(curpp);
        }

        return new PreprocessChainPreprocessor(pplist);
    }

    /**
     * Nests each member's info under links and uses toString as the display name.
     */
    @Override
    public PreprocessorParamsInfo info() {
        return new PreprocessorParamsInfo(PrepId.PREPROCESS_CHAIN, ConfParams.builder()
            .add("type", "Chain")
            .add("links", chain.stream()
                .map(PreprocessorFactory::info)
                .collect(Collectors.toList()))
            .add("name", toString())
            .build());
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof PreprocessChainFactory) {
            PreprocessChainFactory that = (PreprocessChainFactory) o;
            return this.chain.equals(that.chain);
        }

        // A chain of exactly one factory also equals whatever that factory equals, e.g. a chain
        // holding one NormalizerFactory equals a new NormalizerFactory.
        if (chain.size() != 1) {
            return false;
        }
        return this.chain.iterator().next().equals(o);

    }

    /**
     * Position-weighted sum: [A, B] gives 1·hash(A) + 2·hash(B), so order matters, and a
     * one-member chain hashes like its member, consistent with equals above.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        int i = 0;
        for (Iterator chainit = chain.iterator(); chainit.hasNext();) {
            i++;
            hash += i * chainit.next().hashCode();
        }
        return hash;
    }

    /**
     * Joins member texts with ", ", e.g. two NormalizerFactory members give "Standardization,
     * Standardization".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (PreprocessorFactory p : chain) {
            sb.append(p.toString()).append(i == chain.size() - 1 ? "" : ", ");
            i++;
        }
        return sb.toString();
    }

    /**
     * Maximum of the member versions, 0 for an empty chain; a member whose version throws makes
     * this throw too.
     */
    @Override
    public int version() {
        int max = 0;
        for (PreprocessorFactory pf : this.chain) {
            max = pf.version() > max ? pf.version() : max;
        }
        return max;
    }
}
