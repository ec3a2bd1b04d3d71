package torrotro.configs;

/**
 * The commands of the program, as set by {@link ArgsParser}.
 */
public enum RunModeOption {
	Execute, Analyze, GenScripts, GenJs, Combi, Ensembler, Sample, Report, GenTestBook, Create
}
