// Stand-in for CommDriver of the Java Communications API (javax.comm): the driver that serves a
// port name registered with CommPortIdentifier.addPortName. The project registers ports without a
// driver (null), so none of its members are declared.
package javax.comm;

public interface CommDriver
{
}
