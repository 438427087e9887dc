/* Stand-in for WebLogic 9/10's WSDL operation (host class): the operation's qualified name. */
package weblogic.wsee.wsdl;

import javax.xml.namespace.QName;

public class WsdlOperation {
    private final QName name;

    public WsdlOperation(QName name) {
        this.name = name;
    }

    public QName getName() {
        return name;
    }
}
