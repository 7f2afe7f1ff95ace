/*
 * Exposes Jasper's JSP servlet as a servlet of its own by holding one JspServlet instance and
 * forwarding init, service, destroy and the JSP count accessors to it. The only added behavior is
 * in init, which swaps the thread's context class loader around Jasper's initialization and then
 * puts the previous loader back.
 */
package com.mitebex.apex.web.servlet;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.jasper.servlet.JspServlet;

public class Websphere6JspServlet extends HttpServlet {
    public static final long serialVersionUID = 0;
    /**
     * Created with the wrapper and owned by it, so every request and lifecycle call reaches Jasper
     * only through this field.
     */
    JspServlet jspServlet = new JspServlet();

    public void init(ServletConfig config) throws ServletException {
        // Saved so the container's own loader can be restored once Jasper has initialized.
        ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
        // Jasper is initialized under an empty child loader of the current context loader
        URLClassLoader myClassLoader = URLClassLoader.newInstance(new URL[0], originalClassLoader);
        Thread.currentThread().setContextClassLoader(myClassLoader);
        this.jspServlet.init(config);
        // Puts the saved loader back so later work on this container thread does not keep running
        // under the child loader.
        Thread.currentThread().setContextClassLoader(originalClassLoader);
    }

    public int getJspCount() {
        return this.jspServlet.getJspCount();
    }

    public void setJspReloadCount(int count) {
        this.jspServlet.setJspReloadCount(count);
    }

    public int getJspReloadCount() {
        return this.jspServlet.getJspReloadCount();
    }

    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        this.jspServlet.service(request, response);
    }

    public void destroy() {
        this.jspServlet.destroy();
    }
}
