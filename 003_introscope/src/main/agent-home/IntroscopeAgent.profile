# Agent profile of the stand-in core agent laid out by the build.
introscope.agent.agentName=BootstrapDemo
introscope.agent.enterprisemanager.transport.tcp.host.DEFAULT=localhost
# the folder of 008's MQAgent.properties, relative to this profile's folder
introscope.agent.common.directory=../../common
