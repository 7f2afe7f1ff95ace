// Stand-in for UninstallerProxy of the InstallAnywhere custom-code API (com.zerog.ia.api.pub): what
// the installer host hands an uninstall step. The project's uninstall steps use none of its
// members, so none are declared.
package com.zerog.ia.api.pub;

public class UninstallerProxy
{
}
