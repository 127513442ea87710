package io.github.tordavia.id.event;

/**
 * id生成器初始化完成事件
 *
 */
public class IdGeneratorInitCompleteEvent {

}
