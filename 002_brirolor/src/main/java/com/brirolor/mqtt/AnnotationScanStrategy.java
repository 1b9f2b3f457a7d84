package com.brirolor.mqtt;

/**
 * 使用注解的方式寻找IOT端点交互的实现类
 */
final class AnnotationScanStrategy extends MqttCallbackHandler {

    AnnotationScanStrategy() {
    }

    @Override
    final HandlerType defaultHandlerType() {
        // Handlers are found through the ApiMethod annotation on their methods.
        return HandlerType.ANNOTATION;
    }

    @Override
    final Class<?>[] defaultHandlerClasses() {
        // EquipmentFunction is the only class scanned for handler methods.
        return new Class[]{EquipmentFunction.class};
    }

}
