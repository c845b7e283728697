/*
 * Hands a block to any Executor to run.
 */
package core.av.base.utils.executor

import java.util.concurrent.Executor

object ExecutorHelper {
    /**
     * Runs the block on the executor
     */
    fun execute(executor: Executor, block: () -> Unit) = executor.execute(block)
}
