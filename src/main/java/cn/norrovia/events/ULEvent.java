/*
 * Carries one dispatch's type and data through the listeners. A listener that calls
 * stopImmediatePropagation makes ULEventDispatcher skip every listener after it.
 */
package cn.norrovia.events;

/**
 * 事件对象, 派发时携带事件类型与数据
 */
public class ULEvent {
    public String type;
    public Object data;
    boolean isStopped = false;

    public ULEvent(String type, Object data) {
        this.type = type;
        this.data = data;
    }

    /**
     * 停止派发, 之后的监听不再收到本次事件
     */
    public void stopImmediatePropagation() {
        isStopped = true;
    }

    public interface EventCallBack {
        void callEvent(ULEvent event);
    }
}
