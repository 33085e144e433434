package gr.solnomex.jaddatamaker.dataarray;

/**
 * Class aggregating the name and data of a single data column
 */
public record FeatureData(String header, String[] values)
  {
}
