package com.mitebex.apex.model.notifications.source;

/**
 * Handles no events itself, so events are warned about, but requeue and completion still act as in
 * the base class.
 */
class SourceNotificationState$SUSPENDED extends SourceNotificationState {
  private SourceNotificationState$SUSPENDED(){
      org.springframework.beans.factory.aspectj.AnnotationBeanConfigurerAspect.aspectOf().ajc$afterReturning$org_springframework_beans_factory_aspectj_AbstractBeanConfigurerAspect$1$6b4509ab((Object) this); }

  // used by SourceNotificationState to create the shared instance
  SourceNotificationState$SUSPENDED(SourceNotificationState$SUSPENDED suspended){
      org.springframework.beans.factory.aspectj.AnnotationBeanConfigurerAspect.aspectOf().ajc$afterReturning$org_springframework_beans_factory_aspectj_AbstractBeanConfigurerAspect$1$6b4509ab((Object) this); }
}
