/*
 * Single-method contract for a step: apply gets a JSON payload and a mac and returns a boolean.
 */
package link.qingzhou.device.queue.function;

@FunctionalInterface
public interface WorkFunction<A, B, C> {
    boolean apply(String json, String mac);

}
