/*
 * Declares one visit overload, for HttpClientServiceProvider, which
 * HttpClientDefaultServiceProvider.accept calls with itself.
 */
package com.mitebex.apex.model.engines.providers;

/**
 * A visitor of service providers: a provider passes itself to the visit method of its kind from
 * its accept method.
 */
public interface ProviderVisitor {
    void visit(HttpClientServiceProvider provider);
}
