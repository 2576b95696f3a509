// Plain stand-in for the service engine that loads the component, which can't be had; also the README's example.
package standin;

import com.ai.bmg.bcof.engine.api.service.DomainInterfaceModel;
import com.ai.bmg.bcof.engine.api.service.IServiceInvoker;
import com.ai.bmg.cst.common.cmpt.scan.Cmpt;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class Engine {

	public static IServiceInvoker invoker(String key) {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.ai.bmg.bcof.cmpt");
		for (Object bean : context.getBeansWithAnnotation(Cmpt.class).values()) {
			if (bean instanceof IServiceInvoker && key.equals(((IServiceInvoker) bean).getKey()))
				return (IServiceInvoker) bean;
		}
		throw new IllegalArgumentException("No invoker with key " + key);
	}

	// key restType httpIpPort controllerPath methodPath methodParameters busiParamJson sysParamJson
	public static void main(String[] args) throws Exception {
		DomainInterfaceModel info = new DomainInterfaceModel();
		info.setRestType(args[1]);
		info.setHttpIpPort(args[2]);
		info.setControllerPath(args[3]);
		info.setMethodPath(args[4]);
		info.setMethodParameters(args[5]);
		ObjectMapper mapper = new ObjectMapper();
		Object result = invoker(args[0]).invokeService(null, info, mapper.readValue(args[6], Map.class),
				mapper.readValue(args[7], Map.class));
		System.out.println(mapper.writeValueAsString(result));
	}
}
