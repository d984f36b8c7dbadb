{"result_data": [
	{"offer": "1", "app_name": "Kernel Booster", "package_name": "com.welrevan.KernelBooster", "discount": "50%", "new_offer": "3", "image": "kernel_booster"},
	{"offer": "2", "app_name": "Memory Locker", "package_name": "com.welrevan.MemoryLocker", "discount": "0%", "new_offer": "1", "image": "memory_locker"}
]}
