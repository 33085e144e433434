/*
 * Holds everything about a dataset except its values: the ordered feature names, the sample names,
 * and per-feature metadata keyed by name, where each metadata entry carries its feature's position
 * in the name list. The constructor rebuilds the metadata map through index() so those positions
 * always match featureNames. Queries walk featureNames in order and test each name's FeatureMeta;
 * search and indexedSearch add name, type and origin filters that honour pending type changes,
 * plus offset paging. Methods ending in Mut change this instance in place, while removeFeatures,
 * retainFeatures, removeSamples, mergeFeatures and mergeSamples build new instances, which are
 * reindexed by the constructor. Jackson writes the four annotated fields and reads them back
 * through the JsonCreator constructor.
 */
package gr.solnomex.jaddatamaker.dataarray.annotations;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fenrevel.lib.array.utils.StringArrayUtils;
import com.fenrevel.library.encoding.Json;

import gr.solnomex.jaddatamaker.dataarray.ColumnDataMap;
import gr.solnomex.jaddatamaker.dataarray.DataArrayUtils;
import gr.solnomex.jaddatamaker.dataarray.FeatureCategory;
import gr.solnomex.jaddatamaker.dataarray.FeatureType;
import gr.solnomex.jaddatamaker.dataarray.FeatureTypeOrigin;
import gr.solnomex.jaddatamaker.dataarray.FeatureTypesSpec;
import gr.solnomex.jaddatamaker.dataarray.MetaFeatureType;
import gr.solnomex.jaddatamaker.dataarray.feature.FeatureMeta;
import gr.solnomex.jaddatamaker.exceptions.InvalidInputException;
import gr.solnomex.jaddatamaker.util.ArrayCommon;
import gr.solnomex.lib.datavec.util.DescriptiveStatisticsUtils;
import gr.solnomex.jaddatamaker.util.ListCommon;
import gr.solnomex.lib.common.FeatureInfo;
import gr.solnomex.lib.datavec.annotations.DatasetAnnotations;
import gr.solnomex.lib.datavec.dataset.util.VariableType;
import gr.solnomex.lib.datavec.stats.CategoricalStats;
import gr.solnomex.lib.datavec.stats.DataStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Contains data annotations (basically everything but array data)
 */
public class DataAnnotations implements DatasetAnnotations {

    /**
     * Format version stamped on instances built by the constructors that take no version,
     * including every instance produced by copy, remove and merge methods.
     */
    private static final int VERSION = 1;

    /**
     * Serialized but ignored by equals and hashCode, so two instances that differ only in version
     * compare equal.
     */
    @JsonProperty("version")
    private final int version;
    /**
     * Order defines each feature's positional index and the order of every query result.
     */
    @JsonProperty("featureNames")
    private final List<String> featureNames;
    @JsonProperty("sampleNames")
    private final List<String> sampleNames;

    /**
     * Keyed by feature name; each value's index is the position of its name in featureNames, or -1
     * when the name is absent from that list.
     */
    @JsonProperty("featureMeta")
    private final Map<String, FeatureMeta> featureMeta;

    /**
     * The lists are stored as given, but the supplied map is not kept: index() builds a new map
     * whose entries are copies carrying the recomputed positions.
     */
    @JsonCreator
    public DataAnnotations(@JsonProperty("version") int version,
            @JsonProperty("featureNames") List<String> featureNames,
            @JsonProperty("sampleNames") List<String> sampleNames,
            @JsonProperty("featureMeta") Map<String, FeatureMeta> featureMeta) {
        this.version = version;
        this.featureNames = featureNames;
        this.sampleNames = sampleNames;
        this.featureMeta = index(featureMeta, featureNames);
    }

    public DataAnnotations(List<String> featureNames, List<String> sampleNames, Map<String, FeatureMeta> featureMeta) {
        this(VERSION, featureNames, sampleNames, featureMeta);
    }

    /**
     * The duplicate check is done against the metadata keys, not the name list. The meta is stored
     * without reindexing, so the caller must give it the index featureNames.size() had before the
     * add. The name list passed to the constructor must accept add.
     */
    public void addFeatureMut(String featureName, FeatureMeta meta) throws InvalidInputException {
        if(featureMeta.containsKey(featureName))
            throw new InvalidInputException("Feature already contained in dataset");
        featureNames.add(featureName);
        featureMeta.put(featureName, meta);
    }

    @Override
    public boolean isMetaFeature(String feature) {
        // An unknown name makes get return null, so the call throws NullPointerException; the same
        // holds for the other single-feature lookups that dereference the result directly.
        return featureMeta.get(feature).getType() instanceof MetaFeatureType;
    }

    @Override
    public boolean isRegularFeature(String feature) {
        return featureMeta.get(feature).getType() instanceof FeatureType;
    }

    @Override
    public VariableType variableTypeOf(String feature) {
        gr.solnomex.jaddatamaker.dataarray.VariableType varType = featureMeta.get(feature).getType();

        if(varType instanceof FeatureType ft) {
            // Every feature type is mapped to either CATEGORICAL or CONTINUOUS
            return switch(ft) {
                case CONTINUOUS, TIME_TO_EVENT-> VariableType.CONTINUOUS;
                case CATEGORICAL, ORDINAL, EVENT -> VariableType.CATEGORICAL;
            };
        } else if(varType instanceof MetaFeatureType) {
            // All metafeatures are mapped to META
            return VariableType.META;
        }

        // Reached when the type is neither kind, including a null type, since instanceof is false
        // for null.
        throw new IllegalStateException("Illegal feature type "+ varType);
    }

    @Override
    public gr.solnomex.lib.datavec.stats.DataStats statisticsOf(String feature) {
        // Null for features defined as metafeatures by defineVariableTypeMut, which stores no
        // statistics for them.
        return featureMeta.get(feature).getStatistics();
    }

    public boolean containsImages() {
        // Scans every feature, because queryFeature is called without a limit and does not stop at
        // the first match.
        return queryFeature(fm -> fm.getType() == MetaFeatureType.IMAGE).size() > 0;
    }

    /**
     * Min sample count per class for a categorical feature.
     *
     * @param feature the name of the feature
     * @return sample size per class
     */
    public int minSampleCountPerClass(String feature) {
        final FeatureMeta metadata = featureMeta.get(feature);
        if(metadata.getStatistics() instanceof CategoricalStats stats) {
            // Smallest per-class count; for example, counts [5, 12, 3] give 3.
            return DescriptiveStatisticsUtils.min(stats.getScounts());
        } else {
            throw new IllegalArgumentException("Feature is not categorical: "+feature);
        }
    }

    /**
     * Calculate the number of observations where an event occurred. This method assumes
     * that events are encoded with values 1 / 1.0. Any other encoded values are ignored
     *
     * @param feature the name of the feature
     * @return the count of event instances
     */
    public int countEventInstances(String feature) {
        final FeatureMeta metadata = featureMeta.get(feature);
        if(metadata.getStatistics() instanceof CategoricalStats stats) {
            final String[] distinct = stats.getDistinct();
            final int[] counts = stats.getScounts();
            int total = 0;

            // Labels must equal "1" or "1.0" exactly; if both appear, both counts are summed. For
            // example, distinct ["0","1"] with counts [40,10] gives 10.
            final List<Integer> eventIndices  = StringArrayUtils.findIndices(distinct, Set.of("1","1.0"));

            for(int index:eventIndices) {
                total+=counts[index];
            }

            return total;
        } else {
            throw new IllegalArgumentException("Feature is not categorical: "+feature);
        }
    }

    @Override
    public String featureName(int index) {
        return featureNames.get(index);
    }

    @Override
    public String sampleName(int index) {
        return sampleNames.get(index);
    }

    public String[] featureNamesArray() {
        // Returns a new array, so changes to it do not reach the list.
        return featureNames.toArray(String[]::new);
    }

    @Override
    public String[] sampleNamesArray() {
        return sampleNames.toArray(String[]::new);
    }

    public boolean containsFeature(String name) {
        return featureMeta.containsKey(name);
    }

    @Override
    public List<String> categoricalFeatures() {
        // Exact type match only, so ordinal features are not included.
        return searchByType(FeatureType.CATEGORICAL);
    }

    public List<String> ordinalFeatures() {
        return searchByType(FeatureType.ORDINAL);
    }

    @Override
    public List<String> metaFeatures() {
        return queryFeature(fm -> fm.getType() instanceof MetaFeatureType);
    }

    public List<String> features() {
        return queryFeature(fm -> fm.getType() instanceof FeatureType);
    }

    public List<String> searchByType(gr.solnomex.jaddatamaker.dataarray.VariableType vt) {
        // Compares the stored type only; pending type changes are not considered here.
        return  queryFeature(meta -> meta.getType().equals(vt));
    }

    public List<String> searchByName(String name) {
        // Case-insensitive substring match on the metadata name; a null or empty query matches
        // every feature.
        return queryFeature(meta -> containsIgnoreCase(meta.getName(), name), Integer.MAX_VALUE);
    }

    public List<String> searchByName(String name, int limit) {
        return queryFeature(meta -> containsIgnoreCase(meta.getName(), name), limit);
    }

    public FeatureTypesSpec indexedSearch(String nameQuery, gr.solnomex.jaddatamaker.dataarray.VariableType type, FeatureTypeOrigin origin, FeatureTypesSpec existingChanges) {
        return indexedSearch(nameQuery, type, origin, existingChanges, 0, Integer.MAX_VALUE);
    }

    /**
     * Groups the indices of matching features by their stored type, even when the match came from
     * a pending change. Hits are counted from 1; the first offset hits are skipped, and collection
     * stops once the hit count reaches offset+limit. For example, offset 3 and limit 2 collect
     * hits 4 and 5, while offset 0 and limit 2 collect hits 1 and 2.
     */
    public FeatureTypesSpec indexedSearch(String nameQuery, gr.solnomex.jaddatamaker.dataarray.VariableType type, FeatureTypeOrigin origin, FeatureTypesSpec typeChanges, int offset, int limit) {
        // An offset equal to the feature count can never reach a hit, so an empty result is
        // returned without scanning.
        if(limit==0 || offset == featureNames.size()) {
            return FeatureTypesSpec.empty();
        }

        LinkedHashMap<gr.solnomex.jaddatamaker.dataarray.VariableType, Set<Integer>> candidates = new LinkedHashMap<>();
        int hitCount = 0;

        for(String name : featureNames) {

            FeatureMeta meta = featureMeta.get(name);

            if(!isSearchHit(meta, nameQuery, type, origin, typeChanges)) {
                continue;
            }

            hitCount++;

            // First hit is 1
            if(hitCount<=offset) {
                continue;
            }

            // LinkedHashSet keeps indices in feature order within each type.
            candidates.computeIfAbsent(meta.getType(), x-> new LinkedHashSet<>()).add(meta.index());

            if(offset+limit<=hitCount) {
                break;
            }
        }

        // Map.copyOf gives an unmodifiable map whose iteration order is not the insertion order;
        // the index sets inside it are shared rather than copied.
        return new FeatureTypesSpec(Map.copyOf(candidates));
    }

    public List<String> search(String subName, FeatureType ft, FeatureTypeOrigin origin) {
        // Name, type and origin must all match; unlike the overloads that take a FeatureTypesSpec,
        // pending changes are not considered.
        return queryFeature(meta -> containsIgnoreCase(meta.getName(), subName) && meta.getType().equals(ft) && meta.getOrigin().equals(origin));
    }

    /**
     * Uses the same 1-based hit counting and offset/limit window as indexedSearch, but returns
     * names in feature order.
     */
    public List<String> search(String nameQuery, gr.solnomex.jaddatamaker.dataarray.VariableType type, FeatureTypeOrigin origin, FeatureTypesSpec typeChanges, int offset, int limit) {
        ArrayList<String> candidates = new ArrayList<>();

        if(limit==0 || offset == featureNames.size()) {
            return candidates;
        }

        int hitCount = 0;

        for(String name : featureNames) {

            if(!isSearchHit(featureMeta.get(name), nameQuery, type, origin, typeChanges)) {
                continue;
            }

            hitCount++;

            // First hit is 1
            if(hitCount<=offset) {
                continue;
            }

            candidates.add(name);

            if(offset+limit<=hitCount) {
                break;
            }
        }

        return candidates;
    }

    private boolean isSearchHit(FeatureMeta m, String nameQuery, gr.solnomex.jaddatamaker.dataarray.VariableType type, FeatureTypeOrigin origin, FeatureTypesSpec typeChanges) {
        // The name filter is checked first, so a name miss never consults typeChanges.
        if(!containsIgnoreCase(m.getName(), nameQuery)) {
            return false;
        }

        // With both filters null, typeChanges is never read, so it may be null in that case only.
        if(type==null && origin==null) {
            return true;
        }

        // A pending change overrides the stored type and forces the origin to MANUAL, matching
        // what defineVariableTypeMut records. For example, a DEDUCED CONTINUOUS feature changed to
        // CATEGORICAL matches type CATEGORICAL with origin MANUAL, but not origin DEDUCED.
        gr.solnomex.jaddatamaker.dataarray.VariableType changedType = typeChanges.newTypeFor(m.index());
        gr.solnomex.jaddatamaker.dataarray.VariableType assumedType = changedType==null?m.getType():changedType;
        FeatureTypeOrigin assumedOrigin = changedType==null?m.getOrigin():FeatureTypeOrigin.MANUAL;

        return (type==null || assumedType.equals(type)) && (origin==null || assumedOrigin == origin);
    }

    public List<String> search(String nameQuery, gr.solnomex.jaddatamaker.dataarray.VariableType type, FeatureTypeOrigin origin, FeatureTypesSpec typeChanges) {
        return search(nameQuery, type, origin, typeChanges, 0, Integer.MAX_VALUE);
    }

    private boolean containsIgnoreCase(String name, String query) {
        // Both sides are lowercased with the default locale before the substring test.
        return query==null || query.isEmpty() || name.toLowerCase().contains(query.toLowerCase());
    }

    public List<FeatureInfo> viewInfoByType(FeatureType fvt) {
        return searchByType(fvt).stream().map(this::toFeatureInfo).collect(Collectors.toList());
    }

    public List<FeatureInfo> deducedInfo() {
        // Results follow featureNames order, unlike deducedFeatures, which follows map iteration
        // order.
        return queryFeature(fm-> fm.getOrigin()==FeatureTypeOrigin.DEDUCED).stream()
                .map(this::toFeatureInfo).collect(Collectors.toList());
    }

    /**
     * Emulate what the changes will be in metadata of this variable
     *
     * @param feature name of feature
     * @param type new type of feature
     * @param data column data
     * @return the metadata the feature would have with the new type
     * @throws InvalidInputException
     */
    public FeatureMeta previewVariableTypeChange(String feature, gr.solnomex.jaddatamaker.dataarray.VariableType type, ColumnDataMap data) throws InvalidInputException {
        // Builds the same metadata as defineVariableTypeMut but leaves this instance unchanged. An
        // EVENT column is validated before any statistics are computed.
        if(type==FeatureType.EVENT) {
            checkEventValues(data.getColumn(feature));
        }

        // -1 if the feature has no metadata; the preview is still built with that index.
        final int index = indexOf(feature);

        final FeatureMeta newMeta;

        if(type instanceof FeatureType featureType) {
            DataStats new_stats = DataArrayUtils.computeStatistics(featureType, data.getColumn(feature));
            newMeta = new FeatureMeta(feature, FeatureCategory.FEATURE, type, new_stats, FeatureTypeOrigin.MANUAL, index);
        } else if(type instanceof MetaFeatureType) {
            // Any metafeature type requested is recorded as IDENTIFIER, with no statistics.
            newMeta = new FeatureMeta(feature, FeatureCategory.METAFEATURE, MetaFeatureType.IDENTIFIER,
                    null, FeatureTypeOrigin.MANUAL, index);
        } else {
            throw new InvalidInputException("Unsupported variable type " + type);
        }

        return newMeta;
    }

    /**
     * View a subset of features
     *
     * @param from start index, inclusive
     * @param to end index, exclusive
     * @return generated feature info
     * @throws InvalidInputException
     */
    public FeatureInfo[] viewSubset(int from, int to) throws InvalidInputException {
        // The upper bound is clamped to the feature count. For example, with 10 features, from 8
        // and to 20 give features 8 and 9.
        final int end = Math.min(to, featureNames.size());
        try {
            // Throws when from is negative or greater than the clamped end; the exception is
            // rethrown as InvalidInputException.
            Objects.checkFromToIndex(from, end, featureNames.size());
        } catch(IndexOutOfBoundsException e) {
            throw new InvalidInputException("Index out of bounds");
        }

        return IntStream.range(from, end).mapToObj(this::toFeatureInfo).toArray(FeatureInfo[]::new);
    }

    public FeatureInfo[] viewSubset(int[] ind) {
        // Indices are used as list positions, so an out-of-range value throws
        // IndexOutOfBoundsException from the list lookup.
        return Arrays.stream(ind).mapToObj(this::toFeatureInfo).toArray(FeatureInfo[]::new);
    }

    public FeatureInfo[] viewSubset(List<String> subfeats) {
        return subfeats.stream().map(this::toFeatureInfo).toArray(FeatureInfo[]::new);
    }

    /**
     * With dummy set, names without metadata are skipped if they contain "_Indicator" and
     * otherwise cause an exception. Without it, a missing name fails with NullPointerException in
     * toFeatureInfo.
     */
    public FeatureInfo[] viewSubset(List<String> subfeats, boolean dummy) throws InvalidInputException {
        if(! dummy) {
            return viewSubset(subfeats);
        }

        List<FeatureInfo> ret = new ArrayList<>();
        for(String name:subfeats) {
            if(featureMeta.containsKey(name)) {
                ret.add(featureMeta.get(name).toFeatureInfo());
            } else if(!name.contains("_Indicator")) {
                // Indicator variables without metadata are skipped
                throw new InvalidInputException(String.format("Variable %s not found in metadata", name));
            }
        }
        return ret.toArray(FeatureInfo[]::new);
    }

    private FeatureInfo toFeatureInfo(int index) {
        return featureMeta.get(featureNames.get(index)).toFeatureInfo();
    }

    private FeatureInfo toFeatureInfo(String name) {
        return featureMeta.get(name).toFeatureInfo();
    }

    public FeatureMeta getFeatureMeta(String feature) {
        return featureMeta.get(feature);
    }

    public FeatureMeta getFeatureMeta(int index) {
        return featureMeta.get(featureNames.get(index));
    }

    /**
     * Returns 0 when no feature has categorical statistics.
     */
    public int maxCategoryCount() {
        int max = 0;
        for(FeatureMeta metadata:featureMeta.values()) {
            if(metadata.getStatistics() instanceof CategoricalStats stats) {
                max = Math.max(max, stats.getDistinct().length);
            }
        }
        return max;
    }

    /**
     * Sum of distinct-value counts over all features with categorical statistics.
     */
    public int totalCategories() {
        int total = 0;
        for(FeatureMeta metadata:featureMeta.values()) {
            if(metadata.getStatistics() instanceof CategoricalStats stats) {
                total+= stats.getDistinct().length;
            }
        }
        return total;
    }

    public int nclasses(String feature) {
        final FeatureMeta metadata = featureMeta.get(feature);
        if(metadata.getStatistics() instanceof CategoricalStats stats) {
            return stats.getDistinct().length;
        } else {
            throw new IllegalArgumentException("Feature is not categorical: "+feature);
        }
    }

    public void defineVariableTypeMut(int index, gr.solnomex.jaddatamaker.dataarray.VariableType type, ColumnDataMap data) throws InvalidInputException {
        // Resolves the position to a name through featureNames.
        defineVariableTypeMut(featureNames.get(index), type, data);
    }

    /**
     * Inplace update of annotations to reflect a change in the type of a feature
     *
     * @param feature Name of feature
     * @param type Type of feature
     * @param dataMap columns, potentially having the observations for this feature
     * @throws InvalidInputException
     */
    public void defineVariableTypeMut(String feature, gr.solnomex.jaddatamaker.dataarray.VariableType type, ColumnDataMap dataMap) throws InvalidInputException {
        // Pulls this feature's column from the map and delegates to the array overload.
        defineVariableTypeMut(feature, type, dataMap.getColumn(feature));
    }

    /**
     * Inplace update of annotations to reflect a change in the type of a feature
     *
     * @param feature Name of feature
     * @param type Type of feature
     * @param data column, potentially having the observations for this feature
     * @throws InvalidInputException
     */
    public void defineVariableTypeMut(String feature, gr.solnomex.jaddatamaker.dataarray.VariableType type, String[] data) throws InvalidInputException {
        // Validation runs first, so a rejected EVENT column leaves the metadata unchanged.
        if(type==FeatureType.EVENT) {
            checkEventValues(data);
        }

        final FeatureMeta newMeta;
        // Keeps the feature's existing position so that replacing the entry preserves indexing.
        final int index = indexOf(feature);

        if(type instanceof FeatureType featureType) {
            DataStats new_stats = DataArrayUtils.computeStatistics(featureType, data);
            newMeta = new FeatureMeta(feature, FeatureCategory.FEATURE, type, new_stats, FeatureTypeOrigin.MANUAL, index);
        } else if(type instanceof MetaFeatureType) {
            newMeta = new FeatureMeta(feature, FeatureCategory.METAFEATURE, MetaFeatureType.IDENTIFIER,
                    null, FeatureTypeOrigin.MANUAL, index);
        } else {
            throw new InvalidInputException("Unsupported variable type " + type);
        }

        // Map.replace is a no-op when the feature has no metadata entry, so an unknown name
        // changes nothing.
        featureMeta.replace(feature, newMeta);
    }

    /**
     * Applies changes one at a time and stops at the first failure, leaving earlier changes in
     * place. types must have at least as many elements as features.
     */
    public void defineVariableTypeMut(String[] features, gr.solnomex.jaddatamaker.dataarray.VariableType[] types, ColumnDataMap data) throws Exception {
        for(int i=0; i<features.length; i++) {
            this.defineVariableTypeMut(features[i], types[i], data);
        }
    }

    private void checkEventValues(String[] data) throws InvalidInputException {
        // Missing values are rejected before the binary check.
        if(DescriptiveStatisticsUtils.countMissingValues(data)>0) {
            throw new InvalidInputException("Event cannot have missing values");
        }

        if(!DescriptiveStatisticsUtils.isBinary(data)) {
            throw new InvalidInputException("Event must be encoded as 1 and non-event as 0");
        }
    }

    /**
     * Entries are re-keyed by their original key, but the index is looked up by the meta's own
     * name; a name not in the list gets -1. The result is a HashMap, which is why all ordered
     * queries walk featureNames instead.
     */
    private static Map<String, FeatureMeta> index(Map<String, FeatureMeta> map, List<String> names) {
        final int n = names.size();
        final LinkedHashMap<String, Integer> nameIndex = new LinkedHashMap<>(n);
        for(int i=0; i<n; i++) {
            nameIndex.put(names.get(i), i);
        }

        final HashMap<String, FeatureMeta> result = new HashMap<>(n);
        for(Map.Entry<String, FeatureMeta> entry:map.entrySet()) {
            final FeatureMeta meta = entry.getValue();
            final Integer index = nameIndex.get(meta.getName());
            result.put(entry.getKey(), new FeatureMeta(meta, index==null?-1:index));
        }

        return result;
    }

    @Override
    public int indexOf(String name) {
        final FeatureMeta metadata = featureMeta.get(name);
        if(metadata==null) {
            return -1;
        } else {
            return metadata.index();
        }
    }

    public int[] indexOf(List<String> names) {
        // Positions line up with the input; unknown names yield -1 in their slots.
        int[] ind = new int[names.size()];

        for(int i=0; i<ind.length; i++) {
            ind[i]=indexOf(names.get(i));
        }

        return ind;
    }

    /**
     * Return the names of features for which the given predicate evaluates to true.
     * This method should be used with care, because it potentially iterates all features.
     *
     * @param query predicate on feature metadata
     * @return names of matching features
     */
    public List<String> queryFeature(Predicate<FeatureMeta> query) {
        return queryFeature(query, Integer.MAX_VALUE);
    }

    /**
     * Return the names of features for which the given predicate evaluates to true.
     * This method should be used with care, because it potentially iterates all features.
     *
     * @param query predicate on feature metadata
     * @param limit maximum number of names returned
     * @return names of matching features
     */
    public List<String> queryFeature(Predicate<FeatureMeta> query, int limit) {
        // Matches are collected in featureNames order. The limit is checked after each add, so a
        // limit of 0 or below still returns the first match.
        ArrayList<String> candidates = new ArrayList<>();

        for(String name : featureNames) {
            if(!query.test(featureMeta.get(name))) continue;

            candidates.add(name);
            if(limit<=candidates.size()) {
                break;
            }
        }

        return candidates;
    }

    public DataAnnotations retainFeatures(String[] features) {
        // Names produced by ArrayCommon.diff from the current names and the kept list are passed
        // on for removal.
        final String[] delFeatures = ArrayCommon.diff(featureNames.toArray(String[]::new), features);

        return removeFeatures(delFeatures);
    }

    public DataAnnotations removeSamples(String[] samples) {
        // removeAll drops every occurrence of each listed sample name.
        final ArrayList<String> newSampleNames = new ArrayList<>(sampleNames);

        newSampleNames.removeAll(Arrays.asList(samples));

        // The feature name list is passed as the same object, so the new instance shares it with
        // this one; the metadata copy is reindexed by the constructor.
        return new DataAnnotations(featureNames, newSampleNames, Map.copyOf(featureMeta));
    }

    public DataAnnotations removeFeatures(String[] features) {
        // Surviving features keep their relative order and are reindexed to close gaps;
        // sampleNames is shared with the new instance.
        final HashSet<String> removeSet = new HashSet<>(Arrays.asList(features));
        final ArrayList<String> newFeatNames = new ArrayList<>();
        final HashMap<String, FeatureMeta> newMeta = new HashMap<>();

        for(String f:featureNames) {
            if(! removeSet.contains(f)) {
                newFeatNames.add(f);
                newMeta.put(f, featureMeta.get(f));
            }
        }

        return new DataAnnotations(newFeatNames, sampleNames, newMeta);
    }

    /**
     * Copies the annotations of this and other into a new instance
     *
     * @param other annotations with features to add
     * @return merged annotations
     * @throws InvalidInputException if feature names overlap
     */
    public DataAnnotations mergeFeatures(DataAnnotations other) throws InvalidInputException {
        final Set<String> featuresThis = new HashSet<>(this.featureNames);
        final Set<String> featuresOther = new HashSet<>(other.featureNames);

        // Any shared feature name aborts the merge before anything is built.
        if(!Collections.disjoint(featuresThis, featuresOther)) {
            throw new InvalidInputException("Cannot merge: overlapping feature names");
        }

        // Keeps only samples present in both, in this instance's order.
        final LinkedHashSet<String> mergedSampleNames = new LinkedHashSet<>(this.sampleNames);
        mergedSampleNames.retainAll(other.sampleNames);

        final HashMap<String, FeatureMeta> mergedFeatureMetadata = new HashMap<>(this.featureMeta);
        mergedFeatureMetadata.putAll(other.featureMeta);

        // This instance's features come first, so reindexing places the other's features after
        // them. For example, 3 features merged with 2 give the other's features indices 3 and 4.
        final ArrayList<String> mergedFeatureNames = new ArrayList<>(this.featureNames);
        mergedFeatureNames.addAll(other.featureNames);

        return new DataAnnotations(mergedFeatureNames, new ArrayList<>(mergedSampleNames), mergedFeatureMetadata);
    }

    /**
     * Merges annotations with other dataset along vertical axis.
     *
     * @param other annotations with samples to add
     * @param columns merged column values per feature name
     * @return merged annotations
     */
    public DataAnnotations mergeSamples(DataAnnotations other, Map<String, String[]> columns) {
        // Only features common to both survive, in this instance's order.
        final LinkedHashSet<String> commonFeatureNames = new LinkedHashSet<>(this.featureNames);
        commonFeatureNames.retainAll(other.featureNames);

        final List<String> mergedSampleNames = ListCommon.merge(this.sampleNames, other.sampleNames);
        final LinkedHashMap<String, FeatureMeta> mergedFeatureMetadata = new LinkedHashMap<>(commonFeatureNames.size());

        for(String feature:commonFeatureNames) {
            // Metadata is recomputed from the merged values rather than copied; columns must hold
            // an entry for each common feature.
            mergedFeatureMetadata.put(feature, FeatureMeta.fromValues(feature, columns.get(feature)));
        }

        final ArrayList<String> mergedFeatureNames = new ArrayList<>(commonFeatureNames);

        return new DataAnnotations(mergedFeatureNames, mergedSampleNames, mergedFeatureMetadata);
    }

    public List<String> deducedFeatures() {
        // The instanceof filter only removes null values. Results follow map iteration order, not
        // feature order.
        return featureMeta.values().stream().filter(feat->feat instanceof FeatureMeta)
                .filter(fm->fm.getOrigin()==FeatureTypeOrigin.DEDUCED)
                .map(f->f.getName())
                .collect(Collectors.toList());
    }

    @Override
    public int nsamples() {
        return sampleNames.size();
    }

    public int nfeatures() {
        return featureNames.size();
    }

    @Override
    public List<String> featureNames() {
        // Returns the live list, so changes made through it affect this instance.
        return featureNames;
    }

    @Override
    public List<String> sampleNames() {
        return sampleNames;
    }

    public Map<String, FeatureMeta> featureMeta() {
        // Returns the live map, so changes to it bypass the index bookkeeping.
        return featureMeta;
    }

    public int version() {
        return version;
    }

    public static DataAnnotations copyOf(DataAnnotations annotations) {
        // The lists and map are new, but the FeatureMeta values are shared. The version is reset
        // to VERSION.
        return new DataAnnotations(
                new ArrayList<>(annotations.featureNames),
                new ArrayList<>(annotations.sampleNames),
                new HashMap<>(annotations.featureMeta)
        );
    }

    public boolean hasMissing() {
        for(FeatureMeta meta:featureMeta.values()) {
            // Features with no statistics, such as metafeatures, are treated as having no missing
            // values.
            if(meta.getStatistics()!=null && meta.getStatistics().hasMissingValues()) {
                return true;
            }
        }

        return false;
    }

    public boolean hasCategorical(String target) {
        for(FeatureMeta meta:featureMeta.values()) {
            // True if any regular categorical feature other than target exists; passing a null
            // target counts every such feature.
            if(meta.getType()==FeatureType.CATEGORICAL && meta.getCategory()==FeatureCategory.FEATURE &&
                    !meta.getName().equals(target)) {
                return true;
            }
        }

        return false;
    }

    public String toJsonString() throws JsonProcessingException {
        // Writes the annotated fields, including version.
        return Json.writeAsString(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DataAnnotations that = (DataAnnotations) o;
        // Version is deliberately excluded, consistent with hashCode.
        return Objects.equals(featureNames, that.featureNames) && Objects.equals(sampleNames, that.sampleNames) && Objects.equals(featureMeta, that.featureMeta);
    }

    @Override
    public int hashCode() {
        return Objects.hash(featureNames, sampleNames, featureMeta);
    }
}
