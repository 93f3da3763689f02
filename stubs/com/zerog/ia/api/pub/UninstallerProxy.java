// Stand-in for the installer host's API: the proxy a custom code action gets when uninstalling.
package com.zerog.ia.api.pub;

public class UninstallerProxy {
}
