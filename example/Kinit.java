/*
 * Asks the KDC for initial credentials, as kinit does. From the project's
 * root, after `mvn -B compile` and with a krb5.conf (the test KDC's here):
 *   java -cp target/classes -Djava.security.krb5.conf=target/kdc/krb5.conf example/Kinit.java
 */
import com.ibm.security.auth.callback.Krb5CallbackHandler;
import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

public class Kinit {
    public static void main(String[] args) throws Exception {
        NameCallback name = new NameCallback("Principal: ");
        PasswordCallback password = new PasswordCallback("Password: ", false);
        new Krb5CallbackHandler().handle(new Callback[] { name, password });
        try {
            KrbAsReqBuilder builder = new KrbAsReqBuilder(
                    new PrincipalName(name.getName()), password.getPassword());
            password.clearPassword();
            System.out.println(builder.action().getCreds());
            builder.destroy();
        } catch (KrbException e) {
            System.out.println("KrbException " + e.returnCode() + ": " + e.getMessage());
        }
    }
}
