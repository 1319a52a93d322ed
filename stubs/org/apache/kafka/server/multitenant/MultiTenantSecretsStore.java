// Stand-in for the broker's plug-in interface, which is not served: the calls a broker makes.
package org.apache.kafka.server.multitenant;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.kafka.common.Configurable;
import org.apache.kafka.common.Endpoint;

public interface MultiTenantSecretsStore extends Configurable, AutoCloseable {

  /**
   * A future for each endpoint, completed once that endpoint's listener may accept connections.
   */
  Map<Endpoint, CompletableFuture<Void>> start(Collection<Endpoint> endpoints);

  /**
   * The secrets held now, of the store's own type.
   */
  Object load();

  @Override
  void close();
}
