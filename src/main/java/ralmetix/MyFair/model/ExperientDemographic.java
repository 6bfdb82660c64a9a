package ralmetix.MyFair.model;

/**
 * One element of ExperientResponse's "Demographics". Nothing reads its content, so it holds no
 * fields and Gson skips whatever the element carries.
 */
public class ExperientDemographic {
}
