/*
 * Builds in-memory column datasets that reuse the sample names and meta variables of a source
 * dataset, with variables added one at a time in order. Fixed fills a preallocated array and
 * refuses to build until every slot is set. Dynamic accepts any number of variables. The static
 * factories choose the kind and the size.
 */
package gr.solnomex.lib.datavec.dataset.util;

import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.dataset.SimpleColumnDataset;
import gr.solnomex.lib.datavec.variable.Variable;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class ColumnVectorDatasetBuilder {


    /**
     * Its array length is fixed at creation, from the source's variable count or from an explicit
     * count.
     */
    public static class Fixed extends VectorDatasetBuilder {

        private final Variable[] variablesPlaceHolder;
        private final String[] sampleNames;
        private final Variable[] metaVariables;

        private int cnt;
        private Fixed(Variable[] variablesPlaceHolder, String[] sampleNames, Variable[] metaVariables) {
            this.variablesPlaceHolder = Objects.requireNonNull(variablesPlaceHolder);
            this.sampleNames = Objects.requireNonNull(sampleNames);
            this.metaVariables = Objects.requireNonNull(metaVariables);
            this.cnt = 0;
        }

        public void addVariable(Variable v) {
            // Slots fill in call order; adding more variables than the array length throws
            // ArrayIndexOutOfBoundsException.
            variablesPlaceHolder[this.cnt++] = v;

        }

        public SimpleColumnDataset build() {
            // For example, with a length of 3 and two variables added, building fails.
            if (cnt != variablesPlaceHolder.length)
                throw new IllegalStateException("Not all variables have been added");
            // The array is passed on directly, so the built dataset holds the array this builder
            // filled.
            return new SimpleColumnDataset(variablesPlaceHolder, sampleNames, metaVariables);
        }

    }

    /**
     * It grows a linked list, so any count works, zero included; build copies the list into an
     * array.
     */
    public static class Dynamic extends VectorDatasetBuilder {

        private final List<Variable> variablesPlaceHolder;
        private final String[] sampleNames;
        private final Variable[] metaVariables;

        private Dynamic(String[] sampleNames, Variable[] metaVariables) {
            this.variablesPlaceHolder = new LinkedList<>();
            this.sampleNames = Objects.requireNonNull(sampleNames);
            this.metaVariables = Objects.requireNonNull(metaVariables);
        }

        public void addVariable(Variable v) {
            variablesPlaceHolder.add(v);

        }

        public SimpleColumnDataset build() {
            return new SimpleColumnDataset(variablesPlaceHolder.toArray(new Variable[0]), sampleNames, metaVariables);
        }

        public static Dynamic from(Dataset d) {
            return new Dynamic(d.getSampleNames(), d.getMetaVariables());
        }


    }


    public static Fixed from(Dataset d) {
        // The slot count comes from the source's current variable count.
        return new Fixed(new Variable[d.getNumVars()],
                d.getSampleNames(),
                d.getMetaVariables());
    }

    public static Fixed withFixedLength(Dataset d, int nVars) {
        return new Fixed(new Variable[nVars], d.getSampleNames(), d.getMetaVariables());
    }


    public static Dynamic withDynamicLength(Dataset d) {
        return Dynamic.from(d);
    }


}
