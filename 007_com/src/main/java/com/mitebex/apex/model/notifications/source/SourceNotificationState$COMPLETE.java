package com.mitebex.apex.model.notifications.source;

/**
 * Handles no events itself: most events only log a warning, and a requeue is audited instead of
 * resent.
 */
class SourceNotificationState$COMPLETE extends SourceNotificationState {
  private SourceNotificationState$COMPLETE(){ 
    org.springframework.beans.factory.aspectj.AnnotationBeanConfigurerAspect.aspectOf().ajc$afterReturning$org_springframework_beans_factory_aspectj_AbstractBeanConfigurerAspect$1$6b4509ab((Object) this);
  }

  // used by SourceNotificationState to create the shared instance
  SourceNotificationState$COMPLETE(SourceNotificationState$COMPLETE complete){
    org.springframework.beans.factory.aspectj.AnnotationBeanConfigurerAspect.aspectOf().ajc$afterReturning$org_springframework_beans_factory_aspectj_AbstractBeanConfigurerAspect$1$6b4509ab((Object) this);
  }
}
