/*
 * Holds one unit of queued work: the WorkFunction to run, the JSON payload to pass it, and a step
 * string. It has only plain getters and setters, with no checks on the values set.
 */
package link.qingzhou.device.queue.function;

public class FunctionData {

    private WorkFunction<String, String, Boolean> function;

    private String dataJson;

    private String step;

    public String getStep() {
        return step;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public WorkFunction<String, String, Boolean> getFunction() {
        return function;
    }

    public void setFunction(WorkFunction<String, String, Boolean> function) {
        this.function = function;
    }

    public String getDataJson() {
        return dataJson;
    }

    public void setDataJson(String dataJson) {
        this.dataJson = dataJson;
    }
}
