package JSci.maths.statistics;

import JSci.maths.SpecialMath;

/**
 * Fisher's exact test of a 2x2 table through the hypergeometric distribution: of N items K are
 * relevant, and a set of n of the N items holds k relevant ones. The distribution is that of k.
 */
public final class FisherExactTest {
   private int N = -1, K, n, k;

   public void set(int N, int K, int n, int k) {
      if (K < 0 || n < 0 || K > N || n > N || k < Math.max(0, n + K - N) || k > Math.min(n, K))
         throw new OutOfRangeException("no 2x2 table has N=" + N + " K=" + K + " n=" + n + " k=" + k);
      this.N = N;
      this.K = K;
      this.n = n;
      this.k = k;
   }

   /** Forgets the table, so pValue reads as unknown. */
   public void reset() {
      N = -1;
   }

   /** The two-sided p-value: the probability of every table no likelier than this one; -1 if unset. */
   public double pValue() {
      if (N < 0)
         return -1;
      final double pk = probability(k) * (1 + 1e-7);
      double p = 0;
      for (int x = Math.max(0, n + K - N); x <= Math.min(n, K); x++) {
         final double px = probability(x);
         if (px <= pk)
            p += px;
      }
      return Math.min(1, p);
   }

   private double probability(int x) {
      if (x < Math.max(0, n + K - N) || x > Math.min(n, K))
         return 0;
      return Math.exp(logChoose(K, x) + logChoose(N - K, n - x) - logChoose(N, n));
   }

   /** The least k whose cumulative probability reaches p. */
   public int quantile(double p) {
      if (p < 0 || p > 1)
         throw new OutOfRangeException("p=" + p + " is not between 0 and 1");
      int x = Math.max(0, n + K - N);
      double c = probability(x);
      while (c < p && x < Math.min(n, K))
         c += probability(++x);
      return x;
   }

   private static double logChoose(int a, int b) {
      return SpecialMath.logGamma(a + 1) - SpecialMath.logGamma(b + 1) - SpecialMath.logGamma(a - b + 1);
   }
}
