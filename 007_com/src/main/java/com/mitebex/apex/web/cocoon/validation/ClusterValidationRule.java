/*
 * Rejects a cluster name that ClusterService reports as already taken, passing along the Long
 * stored in the session under "clusterDetailsId". A configured fail message wins over the
 * localized CLUSTER_FIELD_NAME text; otherwise null means valid.
 */
package com.mitebex.apex.web.cocoon.validation;

import com.mitebex.apex.services.view.ClusterService;
import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

import java.util.Locale;

import org.apache.avalon.framework.context.Context;
import org.apache.cocoon.forms.datatype.validationruleimpl.AbstractValidationRule;
import org.apache.cocoon.forms.validation.ValidationError;
import org.outerj.expression.ExpressionContext;

public class ClusterValidationRule extends AbstractValidationRule {

    private Context context;

    public ClusterValidationRule(Context context) {
        this.context = context;
    }

    @Override
    public ValidationError validate(Object object, ExpressionContext context) {
        WebFormValidatorUtility validationService = new WebFormValidatorUtility(this.context);
        // The session must hold a "locale" string, since new Locale throws on null.
        Locale locale = new Locale((String) validationService.getSession().getAttribute("locale"));
        ErrorMessageService errorMsgService = validationService.getErrorMessageService();

        // check if the cluster name is already taken
        String clusterName = (String) object;
        Long clusterId = validationService.getLongFromSessionAttribute("clusterDetailsId");
        ClusterService clusterService = validationService.getClusterService();
        // Name and id go to the service unchanged, so how a null id or a null name is treated is
        // decided there.
        boolean clusterNameExists = clusterService.checkIfClusterNameExists(clusterName, clusterId);

        if (clusterNameExists) {
            return hasFailMessage() ? this.getFailMessage()
                                    : new ValidationError(
                                        errorMsgService.getMessage(
                                            locale, ErrorMessageType.CLUSTER_FIELD_NAME));
        }
        // all ok
        return null;
    }

    /**
     * Accepts only non-strict checks of String or its supertypes; a strict check always returns
     * false.
     */
    public boolean supportsType(Class clazz, boolean strict) {
        if (clazz.isAssignableFrom(String.class) && !strict) {
            return true;
        } else {
            return false;
        }
    }

}
