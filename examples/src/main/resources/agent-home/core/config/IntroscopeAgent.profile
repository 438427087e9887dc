# Agent profile of the agent services example (005 overhead manager, 002 remote agent configuration)
introscope.agent.hostName=example-host
introscope.agent.customProcessName=ExampleProcess
introscope.agent.agentName=ExampleAgent
# Normal | Low | None, or a level in percent of the features' total cost (features.json)
introscope.agent.overhead.level=50
introscope.agent.remoteagentconfiguration.enable=true
