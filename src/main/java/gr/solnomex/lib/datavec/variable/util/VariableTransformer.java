/*
 * Serializable base for steps that turn a Dataset into an array of Samples; JSON records which of
 * the two listed subtypes is in use under the property type, so stored transformers can be read
 * back.
 */
package gr.solnomex.lib.datavec.variable.util;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.sample.Sample;

import java.io.Serializable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(BinarizationVariableTransformer.class),
        @JsonSubTypes.Type(IdentityVariableTransformer.class)
})
public abstract class VariableTransformer implements Serializable {

    private static final long serialVersionUID = -4629311742530509255L;

    public abstract Sample[] transform(Dataset dataset);

}
