# Agent profile of the stand-in core agent laid out by the build.
introscope.agent.agentName=BootstrapDemo
introscope.agent.enterprisemanager.transport.tcp.host.DEFAULT=localhost
