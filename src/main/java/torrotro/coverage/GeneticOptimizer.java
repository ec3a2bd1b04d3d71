package torrotro.coverage;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import io.jenetics.EnumGene;
import io.jenetics.Mutator;
import io.jenetics.Optimize;
import io.jenetics.PartiallyMatchedCrossover;
import io.jenetics.Phenotype;
import io.jenetics.engine.Codecs;
import io.jenetics.engine.Constraint;
import io.jenetics.engine.Engine;
import io.jenetics.engine.EvolutionResult;
import io.jenetics.engine.InvertibleCodec;
import io.jenetics.util.ISeq;
import io.jenetics.util.RandomRegistry;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.ToDoubleFunction;

/**
 * Evolves suites with the Jenetics library: a suite is a subset of the runs, crossed over and mutated
 * with the given probabilities for a number of generations. Suites are ranked one after the other,
 * on the calling thread, as the rank function runs JavaScript.
 */
public class GeneticOptimizer implements OptimizerInterface {

    private final double crossoverProb;
    private final double mutationProb;
    private final int generations;
    private final int maxPhenotypeAge;

    public GeneticOptimizer(double crossoverProb, double mutationProb, int generations, int maxPhenotypeAge) {
        this.crossoverProb = crossoverProb;
        this.mutationProb = mutationProb;
        this.generations = generations;
        this.maxPhenotypeAge = maxPhenotypeAge;
    }

    @Override
    public Set<List<BEvent>> optimize(Set<List<BEvent>> runs, int suiteSize, ToDoubleFunction<Set<List<BEvent>>> rank) {
        // Asking for all the runs or more returns all of them without a search.
        if (suiteSize >= runs.size()) {
            return new LinkedHashSet<>(runs);
        }
        // An empty suite for sizes of 0 or less. Past this point, the codec gets a size strictly
        // between 0 and the number of runs.
        if (suiteSize <= 0) {
            return new LinkedHashSet<>();
        }
        // The runs in the set's iteration order.
        ISeq<List<BEvent>> pool = ISeq.of(runs);
        InvertibleCodec<ISeq<List<BEvent>>, EnumGene<List<BEvent>>> codec = Codecs.ofSubSet(pool, suiteSize);
        // Crossover and mutation may put a run twice in a suite: replace the repeats by other runs.
        Constraint<EnumGene<List<BEvent>>, Double> distinctRuns = Constraint.of(codec,
                suite -> suite.stream().distinct().count() == suite.size(),
                suite -> fillUp(suite, pool));

        // The fitness is the rank of the decoded suite, and the highest rank wins.
        Engine<EnumGene<List<BEvent>>, Double> engine = Engine
                .builder((ISeq<List<BEvent>> suite) -> rank.applyAsDouble(new LinkedHashSet<>(suite.asList())), codec)
                .optimize(Optimize.MAXIMUM)
                .constraint(distinctRuns)
                .alterers(new PartiallyMatchedCrossover<>(crossoverProb), new Mutator<>(mutationProb))
                .maximalPhenotypeAge(maxPhenotypeAge)
                .executor(Runnable::run)
                .build();

        // At least one generation runs, so a best phenotype always exists.
        Phenotype<EnumGene<List<BEvent>>, Double> best = engine.stream()
                .limit(Math.max(1, generations))
                .collect(EvolutionResult.toBestPhenotype());
        return new LinkedHashSet<>(codec.decode(best.genotype()).asList());
    }

    private static ISeq<List<BEvent>> fillUp(ISeq<List<BEvent>> suite, ISeq<List<BEvent>> pool) {
        Set<List<BEvent>> distinct = new LinkedHashSet<>(suite.asList());
        // Random runs are drawn until the repeats are replaced. This ends because the suite is
        // smaller than the pool.
        while (distinct.size() < suite.size()) {
            // RandomRegistry keeps the draws on the engine's random source.
            distinct.add(pool.get(RandomRegistry.random().nextInt(pool.size())));
        }
        // Same size as the suite. The replacement runs come last.
        return ISeq.of(distinct);
    }

}
